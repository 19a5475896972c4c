/*
 * Maps event ids between two id spaces through the cal_relation table. PtToLocal looks up a row by
 * pt_event_id and returns its local_event_id, and LocalToPt does the reverse. Both open a writable
 * database through DatabaseHelper, read the first matching row, close the cursor and database, and
 * return 0 when no row matches.
 */
package cn.talvevan.ptime.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CalRelation {
    public static DatabaseHelper helper; 
    public static SQLiteDatabase db;
    private static CalRelation instance = null;

	/**
	 * The first call creates the shared instance; later calls reuse it and ignore their context.
	 */
	public static CalRelation getInstance(Context context) {
     	 if (instance == null) {
     		instance = new CalRelation(context);
     	 }
        return instance;
    }

    public CalRelation(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}
    
    //pt转换为local
    public long PtToLocal (Context context, long eventId){
    	long localEventId;
        db = helper.getInstance(context).getWritableDatabase();
        String sqlString = "select * from cal_relation where pt_event_id = \'" + eventId +  "\'";
        Cursor cursor = db.rawQuery(sqlString, null);
        // If several rows share this pt_event_id, only the first one counts.
        if (cursor.moveToFirst()){
        	localEventId = cursor.getLong(cursor.getColumnIndex("local_event_id"));
        }
        else { //没有对应的事件Id
        	// 0 also means no mapping, so a stored local id of 0 cannot be told apart from a miss.
        	localEventId = 0;
        }
        cursor.close();
        db.close();
    	return localEventId;
    }
    
    //local转换为pt
    public long LocalToPt (Context context, long localId){
    	long eventId;
    	db = helper.getInstance(context).getWritableDatabase();
        String sqlString = "select * from cal_relation where local_event_id = \'" + localId +  "\'";
        Cursor cursor = db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()){
        	eventId = cursor.getInt(cursor.getColumnIndex("pt_event_id"));
        }
        else { //没有对应的事件Id
        	eventId = 0;
        }
        cursor.close();
        db.close();
    	return eventId;
    }

    
}
