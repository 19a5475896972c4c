/*
 * Stores CalendarItem records in the calendar table, with is_deleted used as a soft-delete flag.
 * Every method opens a writable database through DatabaseHelper into the shared static db field
 * and closes it before returning. checkAllCalendarInfo syncs the table with a full list: it flags
 * every row deleted, then clears the flag on each listed calendar, updating it or inserting it if
 * new. getAllCalendarInfo returns only unflagged rows, so calendars missing from the last sync
 * drop out of it. getCalendarInfo and the delete methods ignore the flag.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.CalendarItem;

import java.util.ArrayList;

public class CalendarDao {
	
    /**
     * Static and overwritten by every constructor call, so all instances share the last helper
     * set.
     */
    public static DatabaseHelper helper;
    public static SQLiteDatabase db;
    private static CalendarDao instance = null;

	 /**
	  * The first call creates the shared instance; later calls return it and ignore their context
	  * argument.
	  */
	 public static CalendarDao getInstance(Context pContext) {
    	 if (instance == null) {
    		instance = new CalendarDao(pContext);
    	 }
         return instance;
     }
	
	 public CalendarDao(Context pContext)
	 {
	     helper = DatabaseHelper.getInstance(pContext);
	 }
    
    /**
     * 从DB中获取日历-全部
     */
    public ArrayList<CalendarItem> getAllCalendarInfo(Context context)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// Rows flagged by checkAllCalendarInfo are excluded here.
    	String sqlString = " select * from calendar where is_deleted = 0 "; //获取未删除日历
        Cursor cursor = db.rawQuery(sqlString, null);
        ArrayList<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
    	// moveToNext lands on the first row, and each pass reads one row. The inner moveToNext
    	// check ends the loop at the last row. An empty result skips the loop and yields an empty
    	// list.
    	if (cursor.moveToNext()) {
    		// 游标对象指定要第一行数据
    		for (int i = 0; i < cursor.getCount(); i++) {
    			CalendarItem calendarItem = new CalendarItem(
    					cursor.getInt(cursor.getColumnIndex("calendar_id")),
    					cursor.getString(cursor.getColumnIndex("calendar_name")),
    					cursor.getInt(cursor.getColumnIndex("calendar_is_own")),
    					cursor.getInt(cursor.getColumnIndex("app_id")),
    					cursor.getString(cursor.getColumnIndex("app_name"))
                );
    			calendarItems.add(calendarItem);
    			// 指定将游标移到下一行
    			if (!cursor.moveToNext()) {
    				break;
    			}
    		}
    	}
        cursor.close();
        db.close();
    	
    	return calendarItems;
    }


    
    /**
     * 从DB中根据ID获取日历-单个
     */
    public CalendarItem getCalendarInfo(Context context, int calendarId)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// Reads by id without checking is_deleted, so a flagged calendar is still returned.
    	String sqlString = " select * from calendar where calendar_id = ' " + calendarId + " ' ";
        Cursor cursor = db.rawQuery(sqlString, null);
        
        // Returned when no row matches: id 0, empty name and app name, zero flags.
        CalendarItem calendarItem = new CalendarItem(0, "", 0, 0, "");
    	if (cursor.moveToNext()) {
    		calendarItem = new CalendarItem(
					cursor.getInt(cursor.getColumnIndex("calendar_id")),
					cursor.getString(cursor.getColumnIndex("calendar_name")),
					cursor.getInt(cursor.getColumnIndex("calendar_is_own")),
					cursor.getInt(cursor.getColumnIndex("app_id")),
					cursor.getString(cursor.getColumnIndex("app_name"))
            );
    	}
    	cursor.close();
    	
    	db.close();
    	return calendarItem;
    }
    
    /**
     * 插入日历
     */
    public void insertCalenarInfo(Context context, CalendarItem calendarItem)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	int tempCalendarId = calendarItem.getCalendarId();
    	String sqlString = "select * from calendar where calendar_id = \' "
    						+ tempCalendarId  + " \' ";
        Cursor cursor = db.rawQuery(sqlString, null);
        int tempCount = cursor.getCount();
        // Closed before the insert, since only the count is needed.
        cursor.close();
    	// Existing ids are skipped and never updated; within this class, stored fields change only
    	// through checkAllCalendarInfo.
    	if (tempCount == 0) {
    		ContentValues contentValues = new ContentValues();
    		//添加待提交数据
    		contentValues.put("calendar_id", calendarItem.getCalendarId());
    		contentValues.put("calendar_name", calendarItem.getCalendarName());
    		contentValues.put("calendar_is_own", calendarItem.getCalendarIsOwn());
    		contentValues.put("app_id", calendarItem.getCalendarAppId());
    		contentValues.put("app_name", calendarItem.getCalendarAppName());
    		contentValues.put("is_deleted", 0);
    		//插入新值
    		db.insert("calendar", null, contentValues);
    	}
        db.close();
    }

    
    /**
     * 从DB中根据ID删除日历-单个
     */
    public void deleteCalendarInfo(Context context, int calendar_id)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// A hard delete: the row is removed, not flagged.
    	String sqlString = "delete from calendar where calendar_id = ' " + calendar_id + " ' "; 
        db.execSQL(sqlString);
        db.close();
    }

    /**
     * 从DB中删除日历-全部
     */
    public void deleteAllCalendarInfo(Context context)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// 1 = 1 matches every row, so the whole table is emptied.
    	String sqlString = "delete from calendar where 1 = 1 "; 
        db.execSQL(sqlString);
        db.close();
    }


    /**
     * 从DB中批量更新日历
     */
    public void checkAllCalendarInfo(Context context, ArrayList<CalendarItem> calendarItems)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
		// Flags all rows first, and the loop below unflags only the listed ids. Example: stored 10
		// and 11 with a list of 11 and 12. Row 10 stays flagged, 11 is updated and 12 is inserted,
		// both with is_deleted 0.
		String sqlString = " update calendar set is_deleted = 1 where 1 = 1 ";
        db.execSQL(sqlString);

    	for (int i = 0; i < calendarItems.size(); i++) {
            CalendarItem calendarItem = calendarItems.get(i);
    		int tempCalendarId =  calendarItem.getCalendarId();
			sqlString = "select * from calendar where calendar_id = ' "
    							+ tempCalendarId  + " ' ";
        	Cursor cursor = db.rawQuery(sqlString, null);
        	int tempCount = cursor.getCount();        	
        	cursor.close();
        	//需要更新
        	if (tempCount > 0) {
        		ContentValues contentValues = new ContentValues();
    			contentValues.put("calendar_name", calendarItem.getCalendarName());
    			contentValues.put("calendar_is_own", calendarItem.getCalendarIsOwn());
    			contentValues.put("app_id", calendarItem.getCalendarAppId());
    			contentValues.put("app_name", calendarItem.getCalendarAppName());
    			contentValues.put("is_deleted", 0);
                db.update("calendar", contentValues, "calendar_id = ' "+tempCalendarId+" ' ", null);
			}
			else { // 尚未存在项目，需要新增
	    		// The insert branch writes the same fields plus calendar_id.
	    		ContentValues contentValues = new ContentValues();
	    		//添加待提交数据
	    		contentValues.put("calendar_id", calendarItem.getCalendarId());
	    		contentValues.put("calendar_name", calendarItem.getCalendarName());
	    		contentValues.put("calendar_is_own", calendarItem.getCalendarIsOwn());
	    		contentValues.put("app_id", calendarItem.getCalendarAppId());
	    		contentValues.put("app_name", calendarItem.getCalendarAppName());
	    		contentValues.put("is_deleted", 0);
				db.insert("calendar", null, contentValues);
			}
		}
		// An empty list still runs the flagging step, which hides every stored calendar from
		// getAllCalendarInfo.
		db.close();
    }
    
}
