/*
 * Stores and reads Message rows in the SQLite "message" table, turning each row into a Message
 * whose reply options come from ReplyOptDao. Each method gets a database from DatabaseHelper,
 * keeps it in the static db field, runs its statements and closes it before returning. The list
 * reads hide rows whose is_delete flag is 1. checkMessageInfo uses that flag to sync: it first
 * flags rows, then clears the flag on each message it updates or inserts, so rows absent from the
 * given list drop out of the list reads. The other methods insert, update or delete by message id
 * or inform id.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.Message;

import java.util.ArrayList;

/**
 * MessageDao
 * 功能：消息实体类数据库操作管理
 * 说明：封装有关消息实体类的数据库操作方法
 */
public class MessageDao {

    /**
     * Set by the constructor; the methods below fetch the helper again from the Context they are
     * given and do not read this field.
     */
    public static DatabaseHelper helper;
    /**
     * Shared by every instance and reassigned by each method to the handle it just opened, which
     * that method closes before it returns, so its value between calls is a closed handle.
     */
    public static SQLiteDatabase db;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MessageDao instance = null;

    private ReplyOptDao replyOptDao;

    /**
     * Only the first call's Context builds the instance; later calls ignore their argument and
     * return the same object.
     */
    public static MessageDao getInstance(Context pContext) {
        if (MessageDao.instance == null) {
            MessageDao.instance = new MessageDao(pContext);
        }
        return MessageDao.instance;
    }

    /**
     * Public, so extra instances can be made; each one overwrites the static helper and fetches
     * the ReplyOptDao singleton.
     */
    public MessageDao(Context pContext) {
        MessageDao.helper = DatabaseHelper.getInstance(pContext);
        replyOptDao = ReplyOptDao.getInstance(pContext);
    }

    /**
     * 方法：获取当前资产下所有的消息数据实例
     *
     * @param context 上下文信息
     * @param assetId 当前资产设备的 id
     * @return ArrayList<Message> 指定资产中的消息数组
     */
    @SuppressWarnings("null")
    public ArrayList<Message> getAllMessageInfo(Context context, int assetId) {

        /** 1.执行查询语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // Returns one asset's rows with is_delete 0, ordered by message_send_time descending, so
        // the newest come first when the stored values sort that way.
        String sqlString = " select * from message where asset_id = '" + assetId + "' and is_delete = 0 order by message_send_time desc";
        Cursor cursor = MessageDao.db.rawQuery(sqlString, null);

        /** 2.对结果集进行遍历 **/
        ArrayList<Message> tempMessages = new ArrayList<>();
        // This first moveToNext puts the cursor on row 0; an empty result skips the loop and gives
        // an empty list.
        if (cursor.moveToNext()) {
            // The counter only caps the loop; the break below is what ends it. With 3 rows, row 0
            // is read, the cursor moves to 1 and 2, and after row 2 moveToNext returns false and
            // the loop breaks, so each row is read once.
            for (int i = 0; i < cursor.getCount(); i++) {
                // Arguments follow the Message constructor's order; message_is_closed is read as
                // true only when it equals 1, and the reply options are fetched with this row's
                // message_inform_id.
                Message tempMessage = new Message(
                        cursor.getInt(cursor.getColumnIndex("message_id")),
                        cursor.getInt(cursor.getColumnIndex("asset_id")),
                        cursor.getInt(cursor.getColumnIndex("message_inform_id")),
                        cursor.getString(cursor.getColumnIndex("message_title")),
                        cursor.getString(cursor.getColumnIndex("message_content")),
                        cursor.getString(cursor.getColumnIndex("message_sender")),
                        cursor.getString(cursor.getColumnIndex("message_sender_icon")),
                        cursor.getInt(cursor.getColumnIndex("message_send")),
                        cursor.getInt(cursor.getColumnIndex("message_replied_count")),
                        cursor.getString(cursor.getColumnIndex("message_send_time")),
                        cursor.getInt(cursor.getColumnIndex("message_is_closed")) == 1,
                        cursor.getString(cursor.getColumnIndex("message_close_time")),
                        cursor.getString(cursor.getColumnIndex("message_reply_opt_content")),
                        cursor.getString(cursor.getColumnIndex("message_special")),
                        replyOptDao.getAllOptInfo(context, cursor.getInt(cursor.getColumnIndex("message_inform_id"))),
                        cursor.getString(cursor.getColumnIndex("message_token")),
                        cursor.getInt(cursor.getColumnIndex("message_could_reply")),
                        cursor.getInt(cursor.getColumnIndex("message_is_own")),
                        cursor.getInt(cursor.getColumnIndex("message_is_urgent"))
                );
                // Rows are added in cursor order, so the list keeps the query's sort.
                tempMessages.add(tempMessage);

                // 3.2 下一文档
                if (cursor.moveToNext() == false) {
                    break;
                }
            }
        }

        /** 3.返回结果集 **/
        cursor.close();
        // The cursor is closed before the database because it reads through that connection.
        MessageDao.db.close();
        return tempMessages;
    }

    /**
     * 方法：获取发送者所有的的消息数据实例
     *
     * @param context 上下文信息
     * @param assetId 当前资产设备的 id
     * @return ArrayList<Message> 指定资产中的消息数组
     */
    @SuppressWarnings("null")
    public ArrayList<Message> getSenderAllMessageInfo(Context context, int assetId) {

        /** 1.执行查询语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Same as getAllMessageInfo but narrowed to rows with message_is_own = 1.
        String sqlString = " select * from message where asset_id = '" + assetId + "' and message_is_own = 1 and is_delete = 0 order by message_send_time desc";
        Cursor cursor = MessageDao.db.rawQuery(sqlString, null);

        /** 2.对结果集进行遍历 **/
        ArrayList<Message> tempMessages = new ArrayList<>();
        if (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // Maps the columns like getAllMessageInfo, except that the reply options are
                // looked up with the row's message_id instead of its message_inform_id.
                Message tempMessage = new Message(
                        cursor.getInt(cursor.getColumnIndex("message_id")),
                        cursor.getInt(cursor.getColumnIndex("asset_id")),
                        cursor.getInt(cursor.getColumnIndex("message_inform_id")),
                        cursor.getString(cursor.getColumnIndex("message_title")),
                        cursor.getString(cursor.getColumnIndex("message_content")),
                        cursor.getString(cursor.getColumnIndex("message_sender")),
                        cursor.getString(cursor.getColumnIndex("message_sender_icon")),
                        cursor.getInt(cursor.getColumnIndex("message_send")),
                        cursor.getInt(cursor.getColumnIndex("message_replied_count")),
                        cursor.getString(cursor.getColumnIndex("message_send_time")),
                        cursor.getInt(cursor.getColumnIndex("message_is_closed")) == 1,
                        cursor.getString(cursor.getColumnIndex("message_close_time")),
                        cursor.getString(cursor.getColumnIndex("message_reply_opt_content")),
                        cursor.getString(cursor.getColumnIndex("message_special")),
                        replyOptDao.getAllOptInfo(context, cursor.getInt(cursor.getColumnIndex("message_id"))),
                        cursor.getString(cursor.getColumnIndex("message_token")),
                        cursor.getInt(cursor.getColumnIndex("message_could_reply")),
                        cursor.getInt(cursor.getColumnIndex("message_is_own")),
                        cursor.getInt(cursor.getColumnIndex("message_is_urgent"))
                );
                tempMessages.add(tempMessage);

                // 3.2 下一文档
                if (cursor.moveToNext() == false) {
                    break;
                }
            }
        }

        /** 3.返回结果集 **/
        cursor.close();
        MessageDao.db.close();
        return tempMessages;
    }

    /**
     * 方法：获取指定通知 ID 对应的消息数据实例
     *
     * @param context  上下文信息
     * @param informId 当前消息的通知 ID
     * @return Message 对应的消息，不存在时返回空消息
     */
    @SuppressWarnings("null")
    public Message getMessageInfo(Context context, int informId) {

        /** 1.执行查询语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // No is_delete filter here, so a row flagged by checkMessageInfo can still be found. If
        // several rows share the inform id, only the first is used.
        String sqlString = " select * from message where message_inform_id = ' " + informId + " ' ";
        Cursor cursor = MessageDao.db.rawQuery(sqlString, null);

        /** 2.对结果集进行遍历 **/
        Message tempMessage = new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", replyOptDao.getAllOptInfo(context, 0), "", 1, 0, 0);
        // With no match, the placeholder above is returned: zero ids and counts, empty strings,
        // not closed, message_could_reply 1, and the options getAllOptInfo finds for id 0. Callers
        // can test getMessageId() == 0 to detect "not found".
        if (cursor.moveToNext() == true) {
            tempMessage = new Message(
                    cursor.getInt(cursor.getColumnIndex("message_id")),
                    cursor.getInt(cursor.getColumnIndex("asset_id")),
                    cursor.getInt(cursor.getColumnIndex("message_inform_id")),
                    cursor.getString(cursor.getColumnIndex("message_title")),
                    cursor.getString(cursor.getColumnIndex("message_content")),
                    cursor.getString(cursor.getColumnIndex("message_sender")),
                    cursor.getString(cursor.getColumnIndex("message_sender_icon")),
                    cursor.getInt(cursor.getColumnIndex("message_send")),
                    cursor.getInt(cursor.getColumnIndex("message_replied_count")),
                    cursor.getString(cursor.getColumnIndex("message_send_time")),
                    cursor.getInt(cursor.getColumnIndex("message_is_closed")) == 1,
                    cursor.getString(cursor.getColumnIndex("message_close_time")),
                    cursor.getString(cursor.getColumnIndex("message_reply_opt_content")),
                    cursor.getString(cursor.getColumnIndex("message_special")),
                    replyOptDao.getAllOptInfo(context, cursor.getInt(cursor.getColumnIndex("message_inform_id"))),
                    cursor.getString(cursor.getColumnIndex("message_token")),
                    cursor.getInt(cursor.getColumnIndex("message_could_reply")),
                    cursor.getInt(cursor.getColumnIndex("message_is_own")),
                    cursor.getInt(cursor.getColumnIndex("message_is_urgent"))
            );
        }

        /** 3.返回结果集 **/
        cursor.close();
        MessageDao.db.close();
        return tempMessage;
    }

    /**
     * 方法：新增 Message 文档
     *
     * @param tempMessage Message 实体类不同实例
     */
    public void insertMessageInfo(Context context, Message tempMessage) {

        /** 1.判断是否存在当前数据 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // The existence check is by message_id. If a row with that id is already there, the method
        // writes nothing, so a repeated insert leaves the stored row unchanged.
        int tempMessageId = tempMessage.getMessageId();
        String sqlString = "select * from message where message_id = ' " + tempMessageId + " ' ";
        Cursor cursor = MessageDao.db.rawQuery(sqlString, null);
        // The count is read and the cursor closed before the insert runs on the same connection.
        int tempCount = cursor.getCount();
        cursor.close();

        if (tempCount == 0) {
            /** 2.若当前数据不存在，则向数据库中插入该数据 **/
            ContentValues contentValues = new ContentValues();
            // message_token and is_delete are not put here, so the table schema decides their
            // values for rows added by this method.
            contentValues.put("message_id", tempMessage.getMessageId());
            contentValues.put("message_inform_id", tempMessage.getMessageInformId());
            contentValues.put("asset_id", tempMessage.getMessageAssetId());
            contentValues.put("message_title", tempMessage.getMessageTitle());
            contentValues.put("message_content", tempMessage.getMessageContent());
            contentValues.put("message_sender", tempMessage.getMessageSender());
            contentValues.put("message_sender_icon", tempMessage.getMessageSenderIcon());
            contentValues.put("message_send", tempMessage.getMessageSendCount());
            contentValues.put("message_replied_count", tempMessage.getMessageRepliedCount());
            contentValues.put("message_send_time", tempMessage.getMessageSendTime());
            // The boolean is stored as 1 or 0, which matches the == 1 test used when rows are read
            // back.
            contentValues.put("message_is_closed", tempMessage.getMessageIsClosed() ? 1 : 0);
            contentValues.put("message_close_time", tempMessage.getMessageCloseTime());
            contentValues.put("message_reply_opt_content", tempMessage.getMessageReplyOptContent());
            contentValues.put("message_special", tempMessage.getMessageSpecial());
            contentValues.put("message_could_reply", tempMessage.getMessageCouldReply());
            contentValues.put("message_is_own", tempMessage.getMessageIsOwn());
            contentValues.put("message_is_urgent", tempMessage.getMessageIsUrgent());
            MessageDao.db.insert("message", null, contentValues);
        }

        /** 3.关闭当前数据库连接 **/
        MessageDao.db.close();
    }

    /**
     * 方法：更新指定的 Message 文档中的 reply_opt_content
     *
     * @param informId        消息的通知 ID
     * @param replyOptContent 回复选项内容
     */
    public void updateMessageReplyOptContent(Context context, int informId, String replyOptContent) {

        /** 1.执行更新语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_reply_opt_content", replyOptContent);
        // Updates every row with this inform id; if none match, nothing changes and no error is
        // raised.
        String whereString = "message_inform_id = '" + informId + "'";
        MessageDao.db.update("message", contentValues, whereString, null);

        /** 2.关闭当前数据库连接 **/
        MessageDao.db.close();
    }

    /**
     * 方法：更新指定的 Message 文档中的 replied_count
     *
     * @param messageId    消息 ID
     * @param repliedCount 被回复次数
     */
    public void updateMessageRepliedCount(Context context, int messageId, int repliedCount) {

        /** 1.执行更新语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_replied_count", repliedCount);
        // Keyed by message_id, unlike the reply-option update above, which is keyed by inform id.
        String whereString = "message_id = '" + messageId + "'";
        MessageDao.db.update("message", contentValues, whereString, null);

        /** 2.关闭当前数据库连接 **/
        MessageDao.db.close();
    }

    /**
     * 方法：删除指定的 Message
     *
     * @param messageId 消息ID
     */
    public void deleteMessageInfo(Context context, int messageId) {

        /** 1.执行删除语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // A hard delete: the row is removed, not flagged through is_delete as checkMessageInfo
        // does.
        String sqlString = "delete from message where message_id = ' " + messageId + " ' ";
        MessageDao.db.execSQL(sqlString);

        /** 2.关闭当前数据库连接 **/
        MessageDao.db.close();
    }

    /**
     * 方法：删除所有的 Message 数据
     */
    public void deleteAllMessageInfo(Context context) {

        /** 1.执行语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // "1 = 1" matches every row, so messages of every asset are removed, flagged or not.
        String sqlString = "delete from message where 1 = 1 ";
        MessageDao.db.execSQL(sqlString);

        /** 2.关闭当前数据库连接 **/
        MessageDao.db.close();
    }

    /**
     * 方法：插入指定用户的消息列表
     *
     * @param messages 消息列表
     * @param isOwn    当前列表是否为本人发送
     */
    public void checkMessageInfo(Context context, ArrayList<Message> messages, boolean isOwn) {

        /** 1.执行语句 **/
        MessageDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // First pass of the sync: rows are flagged as deleted, and steps 4 and 5 set is_delete
        // back to 0 for each message in the list. Example: table has inform ids 1, 2, 3, list has
        // 2 and 4: rows 1 and 3 stay flagged, 2 is updated, 4 is inserted. An empty list leaves
        // every flagged row hidden.
        String sqlString = "update message set is_delete = 1 where 1 = 1";
        // With isOwn the flagging touches only rows with message_is_own = 1, so other messages
        // keep their current state.
        if (isOwn) {
            sqlString = "update message set is_delete = 1 where message_is_own = 1";
        }
        MessageDao.db.execSQL(sqlString);

        /** 2.将消息列表插入 **/
        for (int i = 0; i < messages.size(); i++) {
            Message tempMessage = messages.get(i);

            /** 3.检查当前记录是否存在，若存在则更新，若不存在则插入 **/
            int tempMessageId = tempMessage.getMessageId();
            int tempInformId = tempMessage.getMessageInformId();
            // Matching is by message_inform_id here, while insertMessageInfo matches by
            // message_id.
            sqlString = "select * from message where message_inform_id = '" + tempInformId + "' ";
            Cursor cursor = MessageDao.db.rawQuery(sqlString, null);
            int tempCount = cursor.getCount();
            cursor.close();

            /** 4.若当前数据存在，则更新数据 **/
            if (tempCount > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("message_id", tempMessage.getMessageId());
                contentValues.put("asset_id", tempMessage.getMessageAssetId());
                contentValues.put("message_title", tempMessage.getMessageTitle());
                contentValues.put("message_content", tempMessage.getMessageContent());
                contentValues.put("message_sender", tempMessage.getMessageSender());
                contentValues.put("message_sender_icon", tempMessage.getMessageSenderIcon());
                contentValues.put("message_send", tempMessage.getMessageSendCount());
                contentValues.put("message_replied_count", tempMessage.getMessageRepliedCount());
                contentValues.put("message_send_time", tempMessage.getMessageSendTime());
                contentValues.put("message_is_closed", tempMessage.getMessageIsClosed() ? 1 : 0);
                contentValues.put("message_close_time", tempMessage.getMessageCloseTime());
                contentValues.put("message_reply_opt_content", tempMessage.getMessageReplyOptContent());
                contentValues.put("message_special", tempMessage.getMessageSpecial());
                contentValues.put("message_token", tempMessage.getMessageReplyToken());
                // Clearing the flag undoes the first pass for this message, so it shows again in
                // the list reads.
                contentValues.put("is_delete", 0);
                contentValues.put("message_could_reply", tempMessage.getMessageCouldReply());
                contentValues.put("message_is_own", tempMessage.getMessageIsOwn());
                contentValues.put("message_is_urgent", tempMessage.getMessageIsUrgent());
                MessageDao.db.update("message", contentValues, "message_inform_id = '" + tempInformId + "' ", null);

            } else {

                /** 5.若当前数据不存在，则向数据库中插入该数据 **/
                ContentValues contentValues = new ContentValues();
                contentValues.put("message_id", tempMessage.getMessageId());
                contentValues.put("message_inform_id", tempMessage.getMessageInformId());
                contentValues.put("asset_id", tempMessage.getMessageAssetId());
                contentValues.put("message_title", tempMessage.getMessageTitle());
                contentValues.put("message_content", tempMessage.getMessageContent());
                contentValues.put("message_sender", tempMessage.getMessageSender());
                contentValues.put("message_sender_icon", tempMessage.getMessageSenderIcon());
                contentValues.put("message_send", tempMessage.getMessageSendCount());
                contentValues.put("message_replied_count", tempMessage.getMessageRepliedCount());
                contentValues.put("message_send_time", tempMessage.getMessageSendTime());
                contentValues.put("message_is_closed", tempMessage.getMessageIsClosed() ? 1 : 0);
                contentValues.put("message_close_time", tempMessage.getMessageCloseTime());
                contentValues.put("message_reply_opt_content", tempMessage.getMessageReplyOptContent());
                contentValues.put("message_special", tempMessage.getMessageSpecial());
                contentValues.put("message_token", tempMessage.getMessageReplyToken());
                contentValues.put("message_could_reply", tempMessage.getMessageCouldReply());
                contentValues.put("message_is_own", tempMessage.getMessageIsOwn());
                contentValues.put("message_is_urgent", tempMessage.getMessageIsUrgent());
                contentValues.put("is_delete", 0);
                // Rows inserted here set is_delete 0 and message_token explicitly, unlike
                // insertMessageInfo.
                MessageDao.db.insert("message", null, contentValues);
            }
        }

        /** 6.关闭当前数据库连接 **/
        MessageDao.db.close();
    }
}
