/*
 * Reads and writes the ease_user table, which maps chat-service IDs to user names and icons. A
 * lazily created single instance holds the shared DatabaseHelper. Each method opens the writable
 * database, runs one query or write, and closes it again.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.InsertEaseItem;

/**
 * 类 名 称：cn.talvevan.ptime.db.UserEaseDao
 * 功能描述：环信用户(ease_user表)数据操作
 */
public class UserEaseDao {

    public static DatabaseHelper helper;
    public static SQLiteDatabase db;

    private static UserEaseDao instance = null;

    //获取唯一实例对象
    public static UserEaseDao getInstance(Context pContext){
        if(instance == null){
            instance = new UserEaseDao(pContext);
        }
        return instance;
    }
    //获取数据库帮助类
    public UserEaseDao(Context pContext){
        helper = DatabaseHelper.getInstance(pContext);
    }

    //根据环信id查询用户名，没有记录时返回空字符串
    public String getUserNameByEaseId(Context context, String easeId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        String sqlString = "select user_name from ease_user where easemob_id = ? and is_delete = 0";
        // Only rows whose is_delete is 0 match. When nothing matches, the empty string set below
        // is returned, and callers treat it as "name unknown".
        Cursor cursor = db.rawQuery(sqlString, new String[]{String.valueOf(easeId)});
        String userName = "";
        if (cursor.moveToNext()) {
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
        }
        cursor.close();
        db.close();
        return userName;
    }

    //保存环信用户（团队成员列表带有环信id），已有记录则更新
    public void saveEaseUser(Context context, InsertEaseItem item){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("easemob_id", item.getEaseId());
        values.put("user_name", item.getUserName());
        values.put("user_icon", item.getUserIcon());
        values.put("is_delete", 0);
        // Update-then-insert: the row is updated by easemob_id, and a new row is inserted only
        // when the update changed none. Saving the same user twice therefore adds no second row.
        // Each save also resets is_delete to 0, which makes the row visible to getUserNameByEaseId
        // again.
        if (db.update("ease_user", values, "easemob_id = ?", new String[]{item.getEaseId()}) == 0) {
            db.insert("ease_user", null, values);
        }
        db.close();
    }
}
