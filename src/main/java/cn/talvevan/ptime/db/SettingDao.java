/*
 * Keeps string settings as key/value rows in the SQLite "settings" table. getSettingValue returns
 * the stored value, or "" for a missing key. setSettingValue inserts a new key or updates the
 * existing one. Both bind the key as a query parameter, open a database through DatabaseHelper and
 * close it before returning.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingDao {

	public static DatabaseHelper helper;
	/**
	 * Reassigned by each method to the database it opens; it is closed before that method returns.
	 */
	public static SQLiteDatabase db;
    private static SettingDao instance = null;

    /**
     * Built on the first call; later Context arguments are ignored.
     */
    public static SettingDao getInstance(Context pContext) {
        if (SettingDao.instance == null) {
            SettingDao.instance = new SettingDao(pContext);
        }
        return SettingDao.instance;
    }

	public SettingDao(Context pContext) {
        SettingDao.helper = DatabaseHelper.getInstance(pContext);
    }

	/**
	 * 方法：获取指定键的值
	 * 
	 * @param settingKey
	 *            设置项对应在键值对中的键名
	 *
	 * @return 该键对应的值
	 */
	@SuppressWarnings("null")
	public String getSettingValue(Context context, String settingKey) {

		/** 1.通过设置项的键来获取对应值 **/
        SettingDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
        String sqlString = "select * from settings where setting_key = ?";
        // Prints the SQL text with its "?" placeholder, not the key being looked up.
        System.out.println("get sqlString : " + sqlString);
        // A null settingKey becomes the text "null" through String.valueOf, so it looks up a row
        // keyed "null".
        Cursor cursor = SettingDao.db.rawQuery(sqlString, new String[]{String.valueOf(settingKey)});

		/** 2.将结果返回 **/
		if (cursor.moveToNext() == true) {
			// If several rows share the key, only the first row's value is returned.
			String value = cursor.getString(cursor.getColumnIndex("setting_value"));
			cursor.close();
			SettingDao.db.close();
			return value;
		} else {
			cursor.close();
			SettingDao.db.close();
			// A missing key and a key stored with an empty value both come back as "".
			return "";
		}
	}

	/**
     * 方法：设置指定键的值
     *
     * @param settingKey   设置项的键名
     * @param settingValue 设置项的值
     */
	public void setSettingValue(Context context, String settingKey, String settingValue){

		/** 1.检测当前键值对是否存在 **/
		SettingDao.db = DatabaseHelper.getInstance(context).getWritableDatabase();
		String sqlString = "select * from settings where setting_key = ?";
		System.out.println("set sqlString : " + sqlString);
        Cursor cursor = SettingDao.db.rawQuery(sqlString, new String[]{String.valueOf(settingKey)});
        // The count decides between insert and update; the cursor is closed before either write
        // runs.
        int tempCount = cursor.getCount();
        cursor.close();

        /** 2.构造键值对数据 **/
		ContentValues contentValues = new ContentValues();
		contentValues.put("setting_key", settingKey);
		contentValues.put("setting_value", settingValue);

		if (tempCount == 0) {

			/** 3.插入当前键值对中 **/
			System.out.println("insert");
			SettingDao.db.insert("settings", null, contentValues);

		} else {
			System.out.println("update");

			/** 4.更新当前键值对中 **/
			SettingDao.db.update("settings", contentValues, "setting_key = ?", new String[]{String.valueOf(settingKey)});
		}

		SettingDao.db.close();
		return;
	}
}
