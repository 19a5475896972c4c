/*
 * Reads and writes cached calendar events in the events table of the shared database. Each method
 * gets a writable handle through the DatabaseHelper singleton, keeps it in the static db field,
 * runs its query or writes, and closes the handle before returning. checkAllEventsInfo upserts a
 * batch keyed by event_id, while getTargetEventItem and getStartEnd read single rows back and fall
 * back to placeholder values when nothing matches. A static initializer picks calendar content
 * URIs according to the device API level.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.talvevan.ptime.object.EventItem;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDao {
    /**
     * Static fields, shared by every EventDao. Each constructor call reassigns helper, and db
     * holds whichever handle the most recent method opened.
     */
    public static DatabaseHelper helper;
    public static SQLiteDatabase db;
    private static EventDao instance = null ;

    /**
     * Resolves the process-wide DatabaseHelper singleton.
     */
    public EventDao(Context pContext){
        helper = DatabaseHelper.getInstance(pContext);
    }

    /**
     * Lazily creates the single DAO on first use; later contexts are ignored.
     */
    public static EventDao getInstance(Context pContext){
        if(instance == null){
            instance = new EventDao(pContext);
        }
        return instance;
    }

    private static String calanderURL = "";

    private static String calanderEventURL = "";

    private static String calanderRemiderURL = "";

    static {
        // Build.VERSION.SDK is a string, so it is parsed before comparison. API level 8 and above
        // selects the com.android.calendar authority; older levels select the calendar authority.
        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
            calanderURL = "content://com.android.calendar/calendars";
            calanderEventURL = "content://com.android.calendar/events";
            calanderRemiderURL = "content://com.android.calendar/reminders";

        } else {
            calanderURL = "content://calendar/calendars";
            calanderEventURL = "content://calendar/events";
            calanderRemiderURL = "content://calendar/reminders";
        }
        // Leaves instance null after class initialization, so the first getInstance call
        // constructs the DAO.
        instance = null ;
    }

    /**
     * Returns a new, empty list each time; neither the context nor the database is read.
     */
    public ArrayList<EventItem> getAllEventsInfo(Context context){
        ArrayList<EventItem> eventItems = new ArrayList<EventItem>();
        return eventItems;
    }

    public EventItem getTargetEventItem(Context context , int pEventId){
        // getInstance is static, so this returns the DatabaseHelper singleton whatever the helper
        // field holds.
        db = helper.getInstance(context).getWritableDatabase();
        // Placeholder returned when no row matches: zero ids and flag, empty strings elsewhere.
        EventItem eventItem = new EventItem(0, 0, "", "", "", "", "", "", "", "", "", "", "", "", 0);
        // The id is embedded in the SQL text as a quoted literal.
        String sqlString = "select * from events where event_id = '"+pEventId+"'";
        Cursor cursor = db.rawQuery(sqlString , null);
        EventItem tempEventItem;
        // Only the first matching row is read; any further duplicates are ignored.
        if(cursor.moveToNext()){
            // Columns are looked up by name, so the column order in the table does not matter.
            // remind is an integer column but is read with getString to fit the constructor's
            // string parameter.
            tempEventItem =  new EventItem(cursor.getInt(cursor.getColumnIndex("event_id")) ,  cursor.getInt(cursor.getColumnIndex("calendar_id")) , cursor.getString(cursor.getColumnIndex("summary")),
                    cursor.getString(cursor.getColumnIndex("description")) , cursor.getString(cursor.getColumnIndex("dtstart")) , cursor.getString(cursor.getColumnIndex("dtend")) ,
                    cursor.getString(cursor.getColumnIndex("duration")) , cursor.getString(cursor.getColumnIndex("until")) , cursor.getString(cursor.getColumnIndex("rrule")) ,
                    cursor.getString(cursor.getColumnIndex("created_at")) , cursor.getString(cursor.getColumnIndex("updated_at")) , cursor.getString(cursor.getColumnIndex("remind")) ,
                    cursor.getString(cursor.getColumnIndex("calendar_name")) , cursor.getString(cursor.getColumnIndex("user_name")) , cursor.getInt(cursor.getColumnIndex("is_deleted")));
            eventItem = tempEventItem;
        }
        cursor.close();
        // Closing here means the next call on this DAO reopens the database through the helper.
        db.close();
        return eventItem;
    }

    /** 检测更新events表信息 **/
    public void checkAllEventsInfo(Context context , ArrayList<EventItem> eventItems){
        db = helper.getInstance(context).getWritableDatabase();
        for(int i = 0 ; i < eventItems.size() ; i++){
            EventItem eventItem = eventItems.get(i);
            /** 查看数据中是否存在 **/
            int eventTempId = eventItem.getEventId();
            // The same quoted literal text is reused in the update's where clause below, so the
            // check and the update select rows the same way.
            String sqlString = " select * from events where event_id = ' "+eventTempId+" ' ";
            Cursor cursor = db.rawQuery(sqlString , null);
            int tempCount = cursor.getCount();
            // The cursor is closed before writing, since only its count is needed.
            cursor.close();
            if(tempCount > 0){//update
                // The update leaves event_id out, because it is the key matched in the where
                // clause.
                ContentValues contentValues = new ContentValues();
                contentValues.put("calendar_id" , eventItem.getEventCalendarId());
                contentValues.put("summary" , eventItem.getEventSummary());
                contentValues.put("description" , eventItem.getEventDescription());
                contentValues.put("dtstart" , eventItem.getEventDtStart());
                contentValues.put("dtend" , eventItem.getEventDtEnd());
                contentValues.put("duration" , eventItem.getEventDuration());
                contentValues.put("until" , eventItem.getEventUtil());
                contentValues.put("rrule" , eventItem.getEventRRule());
                contentValues.put("created_at" , eventItem.getEventCreatedAt());
                contentValues.put("updated_at" , eventItem.getEventUpdatedAt());
                contentValues.put("remind" , eventItem.getEventRemind());
                contentValues.put("calendar_name" , eventItem.getEventCalendarName());
                contentValues.put("user_name" , eventItem.getEventUserName());
                contentValues.put("is_deleted" , eventItem.getEventIsDeleted());
                db.update("events" , contentValues , "event_id = ' "+eventTempId+" ' " , null);
            }else{//insert
                ContentValues contentValues = new ContentValues();
                // The insert path adds event_id, which the update path omits.
                contentValues.put("event_id" , eventItem.getEventId());
                contentValues.put("calendar_id" , eventItem.getEventCalendarId());
                contentValues.put("summary" , eventItem.getEventSummary());
                contentValues.put("description" , eventItem.getEventDescription());
                contentValues.put("dtstart" , eventItem.getEventDtStart());
                contentValues.put("dtend" , eventItem.getEventDtEnd());
                contentValues.put("duration" , eventItem.getEventDuration());
                contentValues.put("until" , eventItem.getEventUtil());
                contentValues.put("rrule" , eventItem.getEventRRule());
                contentValues.put("created_at" , eventItem.getEventCreatedAt());
                contentValues.put("updated_at" , eventItem.getEventUpdatedAt());
                contentValues.put("remind" , eventItem.getEventRemind());
                contentValues.put("calendar_name" , eventItem.getEventCalendarName());
                contentValues.put("user_name" , eventItem.getEventUserName());
                contentValues.put("is_deleted" , eventItem.getEventIsDeleted());
                db.insert("events" , null , contentValues);
            }
        }
        // One close covers the whole batch. No transaction is opened, so each insert or update is
        // committed on its own.
        db.close();
    }

    /**
     * Returns a map with the keys dtstart and dtend; both are empty strings when no event has this
     * id.
     */
    public HashMap<String , String> getStartEnd(Context context , int eventID){
        db = helper.getInstance(context).getWritableDatabase();
        String sqlString = "select dtstart,dtend from events where event_id='"+eventID+"'";
        Cursor cursor = db.rawQuery(sqlString , null);
        HashMap<String , String> hashMap = new HashMap<String, String>();
        // Only the first matching row supplies the values.
        if(cursor.moveToNext()){
            hashMap.put("dtstart" , cursor.getString(cursor.getColumnIndex("dtstart")));
            hashMap.put("dtend" , cursor.getString(cursor.getColumnIndex("dtend")));
        }else{
            hashMap.put("dtstart" , "");
            hashMap.put("dtend" , "");
        }
        cursor.close();
        db.close();
        return hashMap;
    }

}
