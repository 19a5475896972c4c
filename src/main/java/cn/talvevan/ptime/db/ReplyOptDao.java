/*
 * Stores and reads reply options in the SQLite "reply_opt" table as ReplyOptItem objects, keyed by
 * opt_id and grouped by the table's message_id column. MessageDao calls getAllOptInfo to attach
 * the options to each Message it builds. Options are hidden by setting opt_is_deleted rather than
 * removed. checkAllOptInfo replaces a message's option set by flagging all of them and then
 * unflagging or inserting the given ones. Methods open a database through DatabaseHelper and keep
 * it in the static db field; all but getSingleOpt close it before returning.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.ReplyOptItem;

import java.util.ArrayList;

public class ReplyOptDao {

	public static DatabaseHelper helper;
	/**
	 * Reassigned by each method to the handle it opens, so its value only matters during a call.
	 */
	public static SQLiteDatabase db;
    private static ReplyOptDao instance = null;

    /**
     * The first caller's Context builds the instance; later arguments are ignored.
     */
    public static ReplyOptDao getInstance(Context pContext) {
        if (ReplyOptDao.instance == null) {
            ReplyOptDao.instance = new ReplyOptDao(pContext);
        }
        return ReplyOptDao.instance;
    }

	public ReplyOptDao(Context pContext) {
		ReplyOptDao.helper = DatabaseHelper.getInstance(pContext);
	}

	/**
	 * 方法：获取当前消息附带的所有未删除回复选项的数据实例
	 *
	 * @return ArrayList<ReplyOptItem> 未被删除的回复选项数据
	 */
	@SuppressWarnings("null")
	public ArrayList<ReplyOptItem> getAllOptInfo(Context context, int informId) {
		// Stays empty when no rows match, so callers get an empty list and never null.
		ArrayList<ReplyOptItem> replyOptItems = new ArrayList<>();

		/** 1.执行查询语句 **/
		ReplyOptDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
		// The informId argument is matched against the table's message_id column; MessageDao
		// passes either a message's inform id or its message id here. Only rows with
		// opt_is_deleted 0 are returned.
		String sqlString = " select * from reply_opt where message_id = '" + informId + "' and opt_is_deleted = 0 ";
		Cursor cursor = ReplyOptDao.db.rawQuery(sqlString, null);

		/** 2.对结果集进行遍历 **/

		while (cursor.moveToNext() == true) {
			// The cursor starts before the first row, so each moveToNext in the while test moves
			// to the next row until none are left.
			ReplyOptItem replyOptItem = new ReplyOptItem(
                    cursor.getInt(cursor.getColumnIndex("opt_id")),
                    cursor.getInt(cursor.getColumnIndex("message_id")),
                    cursor.getString(cursor.getColumnIndex("opt_content")),
                    cursor.getInt(cursor.getColumnIndex("opt_is_expected")),
                    cursor.getInt(cursor.getColumnIndex("opt_replied_count")),
                    cursor.getString(cursor.getColumnIndex("opt_url_page"))
            );
			replyOptItems.add(replyOptItem);
		}

		/** 3.返回结果集 **/
		cursor.close();
		ReplyOptDao.db.close();
        return replyOptItems;
    }

    public ReplyOptItem getSingleOpt(Context context, int optId) {
        // Returned as is when no row has this opt_id. The lookup does not check opt_is_deleted, so
        // a flagged option is still returned.
        ReplyOptItem replyOptItem = new ReplyOptItem(0, 0, "", 0, 0, "");
        ReplyOptDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        String queryString = "select * from reply_opt where opt_id = '" + optId + "'";

        Cursor cursor = ReplyOptDao.db.rawQuery(queryString, null);
        if (cursor.moveToNext() == true) {
            replyOptItem = new ReplyOptItem(
                    cursor.getInt(cursor.getColumnIndex("opt_id")),
                    cursor.getInt(cursor.getColumnIndex("message_id")),
                    cursor.getString(cursor.getColumnIndex("opt_content")),
                    cursor.getInt(cursor.getColumnIndex("opt_is_expected")),
                    cursor.getInt(cursor.getColumnIndex("opt_replied_count")),
                    cursor.getString(cursor.getColumnIndex("opt_url_page"))
            );
        }

        cursor.close();
        return replyOptItem;
    }

	/**
	 * 方法：获取指定消息的回复选项个数
	 *
	 * @return int 指定消息所包含回复选项的长度
	 */
	@SuppressWarnings("null")
	public int checkOptLength(Context context, int messageId) {

		/** 1.执行查询语句 **/
		ReplyOptDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
		// Counts every row with this message_id, including ones flagged opt_is_deleted, because no
		// deleted filter is applied. The result comes from getCount.
		String sqlString = "select * from reply_opt where 1 = 1 and message_id ='" + messageId + "'";

		Cursor cursor = ReplyOptDao.db.rawQuery(sqlString, null);
		while (cursor.moveToNext() == true) {
		}

		/** 2.对结果进行返回 **/
		int count = cursor.getCount();
		cursor.close();
		ReplyOptDao.db.close();
		return count;
	}

    /**
     * 方法：更新指定回复选项的被回复个数值
     */
    public void updateReplyOptCount(Context context, int optId, int repliedCount) {

        /** 1.打开数据库连接 **/
        ReplyOptDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();

        /** 2.设置当前回复选项的被回复次数 **/
        ContentValues contentValues = new ContentValues();
        // Writes the given count as an absolute value rather than adding to the stored one.
        contentValues.put("opt_replied_count", repliedCount);
        String whereString = "opt_id = '" + optId + "'";

        /** 3.执行更新并关闭连接 **/
        ReplyOptDao.db.update("reply_opt", contentValues, whereString, null);
        ReplyOptDao.db.close();
    }


    /**
     * 方法：将指定内容的回复选项的被回复个数值减一
     */
    public void updateReplyOptCountByContent(Context context, int messageId, String optContent) {

        /** 1.打开数据库连接 **/
        ReplyOptDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();

        /** 2.检查当前回复选项的被回复次数 **/
        String sqlString = "select * from reply_opt where message_id = '" + messageId + "' and opt_content = ?";
        // Only opt_content is bound as a parameter. String.valueOf turns a null optContent into
        // the text "null", so a null argument matches an option whose content is that text.
        Cursor cursor = ReplyOptDao.db.rawQuery(sqlString, new String[]{String.valueOf(optContent)});
        if (cursor.getCount() > 0) {
            // If several options of the message share the same text, only the first row returned
            // is decremented.
            cursor.moveToNext();
            int targetOptId = cursor.getInt(cursor.getColumnIndex("opt_id"));
            int targetOptCount = cursor.getInt(cursor.getColumnIndex("opt_replied_count"));

            /** 3.若被回复次数大于 0，则减一 **/
            if (targetOptCount > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("opt_replied_count", targetOptCount - 1);
                ReplyOptDao.db.update("reply_opt", contentValues, "opt_id = '" + targetOptId + "'", null);
            }
        }
        cursor.close();
        ReplyOptDao.db.close();
    }

	/**
	 * 方法：更新指定消息的回复选项集合
	 *
	 * @param messageId
	 *            消息 ID
	 */
	public void checkAllOptInfo(Context context, int messageId, ArrayList<ReplyOptItem> replyOptItems) {

		/** 1.将该消息的所有回复选项标记为已删除 **/
		ReplyOptDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
		// Example: options 7, 8, 9 stored for the message and a list with 8 and 10. All three are
		// flagged here, 8 is updated with opt_is_deleted 0 and 10 is inserted, so 7 and 9 stay
		// hidden. An empty list hides every option of the message.
		String updateString = " update reply_opt set opt_is_deleted = 1 where message_id = '" + messageId + "' ";
		ReplyOptDao.db.execSQL(updateString);

		/** 2.遍历当前回复选项并对其进行更新操作 **/
		for (int i = 0; i < replyOptItems.size(); i++) {
			ReplyOptItem replyOptItem = replyOptItems.get(i);
			int tempOptId = replyOptItem.getReplyId();

			/** 3.检查当前回复选项是否存在 **/
			String sqlString = " select * from reply_opt where opt_id = '" + tempOptId + "' ";
			// The existence check is by opt_id alone, across all messages, so an option stored
			// under another message_id is reassigned to this one by the update below.
			Cursor cursor = ReplyOptDao.db.rawQuery(sqlString, null);
			int tempCount = cursor.getCount();
			cursor.close();

			if (tempCount > 0) {
				/** 4.若当前回复选项存在，则更新数据 **/
				ContentValues contentValues = new ContentValues();
				contentValues.put("message_id", messageId);
				contentValues.put("opt_content", replyOptItem.getReplyContent());
				contentValues.put("opt_is_expected", replyOptItem.getReplyIsExpected());
				contentValues.put("opt_replied_count", replyOptItem.getReplyRepliedCount());
				contentValues.put("opt_url_page", replyOptItem.getReplyPageUrl());
				// Setting opt_is_deleted back to 0 reverses the flag set in step 1 for each option
				// in the list.
				contentValues.put("opt_is_deleted", 0);
				ReplyOptDao.db.update("reply_opt", contentValues, "opt_id = '" + tempOptId + "' ", null);
			} else {
				/** 5.若当前回复选项不存在，则向数据库中插入该数据 **/
				ContentValues contentValues = new ContentValues();
				contentValues.put("opt_id", replyOptItem.getReplyId());
				contentValues.put("message_id", messageId);
				contentValues.put("opt_content", replyOptItem.getReplyContent());
				contentValues.put("opt_is_expected", replyOptItem.getReplyIsExpected());
				contentValues.put("opt_replied_count", replyOptItem.getReplyRepliedCount());
				contentValues.put("opt_url_page", replyOptItem.getReplyPageUrl());
				contentValues.put("opt_is_deleted", 0);
				ReplyOptDao.db.insert("reply_opt", null, contentValues);
			}
		}

		/** 6.关闭当前数据库连接 **/
		ReplyOptDao.db.close();
	}
}
