/*
 * Mirrors the app's own event records into a local Android system calendar and reads occurrences
 * back from it. prepareSystemCalAllAccount or getCalAccountId must run first, because they set the
 * static LOCAL_CAL_ACCOUNT_ID that every later insert, query and delete uses to pick the calendar.
 * checkAllEvents then inserts, updates or removes provider events and reminders. It records each
 * pairing of an app event id and a provider event id in the cal_relation table.
 * checkWeekDayHasEvents and getDayEvents query the provider's instances in a time window, map each
 * instance back through cal_relation to a row of the app's events table, and return one EventItem
 * per occurrence. Most methods open the shared static db at the start and close it before
 * returning.
 */
package cn.talvevan.ptime.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.tools.TimeTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Holds calendar-sync operations that share state through static fields, so two objects of this
 * class still work on the same calendar id and database handle.
 */
public class SystemCal {

    /**
     * Reassigned by each method that touches the app database and closed at that method's end, so
     * it is only valid during a single call.
     */
    public static SQLiteDatabase db;
    /**
     * Set by the constructor. The methods below fetch DatabaseHelper.getInstance(context)
     * themselves rather than reading this field.
     */
    public static DatabaseHelper helper;

    private static SystemCal instance = null;
    //本地系统日历帐户名
    private static final String LOCAL_CAL_ACCOUNT_NAME = "timepicker";
    /**
     * Provider _ID of the app's local calendar, with 0 meaning not yet known. It is set by
     * prepareSystemCalAllAccount and getCalAccountId and reset by clearAllCalData. It is used as
     * CALENDAR_ID for new events and as the filter in instance queries. deleteSingleEvent and
     * clearAllCalData do nothing while it is 0.
     */
    public static int LOCAL_CAL_ACCOUNT_ID = 0;

    /**
     * Creates the shared object lazily on the first call. The context passed on later calls is
     * ignored, because the object already exists.
     */
    public static SystemCal getInstance(Context context) {
        if (instance == null) {
            instance = new SystemCal(context);
        }
        return instance;
    }

    /**
     * Only stores the database helper. The calendar id is not looked up here, so a prepare call is
     * still needed.
     */
    public SystemCal(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /**
     * Columns read from the Calendars table. The three index constants below must follow this
     * order, because rows are read by position.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            Calendars._ID,                          // 0
            Calendars.ACCOUNT_NAME,                 // 1
            Calendars.CALENDAR_DISPLAY_NAME         // 2
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;

    /**
     * Finds the calendar whose account name is the app's and whose account type is local, and
     * creates it if none exists. In both cases it stores the calendar's id in
     * LOCAL_CAL_ACCOUNT_ID. Example: if the provider holds one such calendar with _ID 7, the loop
     * sets the id to 7 and no insert happens.
     */
    public void prepareSystemCalAllAccount(Context context){

        // Opened only so that the shared handle can be closed at the end. This method does all its
        // work through the content provider.
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // The two ? placeholders are bound from selectionArgs, in order: account name, then
        // account type.
        String selection = "((" + Calendars.ACCOUNT_NAME + " = ?) AND ("
                + Calendars.ACCOUNT_TYPE + " = ?))";
        String[] selectionArgs = new String[] {LOCAL_CAL_ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL};
        // Submit the query and get a Cursor object back.
        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        //如果系统日历已经存在了则取出目前存在的calId
        while (cur.moveToNext()) {
            // Each matching row overwrites LOCAL_CAL_ACCOUNT_ID. If the account has several
            // calendars, the last row the cursor returns wins.
            long calID = 0;
            String displayName = null;
            String accountName = null;
            // Get the field values
            calID = cur.getLong(PROJECTION_ID_INDEX);
            LOCAL_CAL_ACCOUNT_ID = (int)calID;
            displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
            accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            System.out.println("calId : " + calID + " ; display : " + displayName + " ; " + accountName);
        }
        //如果cursor的条数为0，表示没有本地的拾光日历帐户
        if(cur.getCount() == 0) {
            System.out.println(" in prepare system cal count null ");
            // The new calendar takes the device's current default time zone ID.
            TimeZone timeZone = TimeZone.getDefault();
            ContentValues value = new ContentValues();
            value.put(Calendars.NAME, "timepicker_cal_owner");
            value.put(Calendars.ACCOUNT_NAME, LOCAL_CAL_ACCOUNT_NAME);
            value.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            value.put(Calendars.CALENDAR_DISPLAY_NAME, "拾光个人日历");
            value.put(Calendars.VISIBLE, 1);
            value.put(Calendars.CALENDAR_COLOR, -9206951);
            value.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            // With SYNC_EVENTS set to 1, the provider keeps the calendar's events synced, and
            // VISIBLE set to 1 shows them in calendar apps.
            value.put(Calendars.SYNC_EVENTS, 1);
            value.put(Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
            value.put(Calendars.OWNER_ACCOUNT, LOCAL_CAL_ACCOUNT_NAME);
            value.put(Calendars.CAN_ORGANIZER_RESPOND, 0);

            Uri calendarUri = Calendars.CONTENT_URI;
            // The calendar provider accepts inserts into Calendars only from a sync adapter. That
            // caller is identified by CALLER_IS_SYNCADAPTER plus account name and type query
            // parameters, which here match the account in the values.
            calendarUri = calendarUri.buildUpon()
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                    .appendQueryParameter(Calendars.ACCOUNT_NAME, LOCAL_CAL_ACCOUNT_NAME)
                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();

            // The provider returns the new row's URI, whose last segment is its _ID.
            Uri newCalUri = context.getContentResolver().insert(calendarUri, value);
            // If the insert returns null, LOCAL_CAL_ACCOUNT_ID keeps its earlier value, 0 on a
            // first run.
            if (newCalUri != null) {
                LOCAL_CAL_ACCOUNT_ID = (int) ContentUris.parseId(newCalUri);
            }
        }else{
            System.out.println(" in prepare system cal count exist : " + LOCAL_CAL_ACCOUNT_NAME);
        }
        // Both the cursor and the shared db are closed on every path through this method.
        cur.close();
        db.close();
    }

    /**
     * Looks up a local-type calendar by its NAME column rather than its account name. It returns
     * the first match's _ID and also stores it in LOCAL_CAL_ACCOUNT_ID, or returns 0 when none
     * matches. Example: calName "timepicker_cal_owner" matches the calendar that
     * prepareSystemCalAllAccount creates.
     */
    public int getCalAccountId(Context context, String calName){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        
        String selection = "((" + Calendars.NAME + " = ?) AND ("
        + Calendars.ACCOUNT_TYPE + " = ?))";
        String[] selectionArgs = new String[] {calName, CalendarContract.ACCOUNT_TYPE_LOCAL};

        // Submit the query and get a Cursor object back.
        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

        //如果cursor的条数为0，表示没有本地的拾光日历帐户
        int calId = 0;
        // When nothing matches, 0 is returned and LOCAL_CAL_ACCOUNT_ID keeps whatever value it
        // already had.
        if(cur.getCount() == 0 ) {
            cur.close();
            db.close();
            return calId;
        }else if(cur.moveToFirst()){
            long tempCalID = 0;
            String displayName = null;
            String accountName = null;
            // Only the id is used. The display and account names are read but not returned.
            tempCalID = cur.getLong(PROJECTION_ID_INDEX);
            displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
            accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            calId = (int)tempCalID;
            LOCAL_CAL_ACCOUNT_ID = (int)tempCalID;
            cur.close();
            db.close();
            return calId;
        }
        // Reached only when the cursor reports rows but moveToFirst fails, and then returns 0.
        cur.close();
        db.close();
        return calId;
    }

    /**
     * Brings the provider calendar in line with the given app events, one item at a time. A live
     * cal_relation row decides between insert and update. The item's deleted flag decides whether
     * the event and its reminders are then removed, or its reminder minutes are written. Relation
     * rows are added and removed here so that the next call finds the right provider event.
     */
    public void checkAllEvents(Context context, ArrayList<EventItem> eventItems){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        //这里根据eventItems的数据，开始检查各个event

        for(int i = 0;i < eventItems.size();i ++){
            EventItem eventItem = eventItems.get(i);

            // This cursor is used only to log how many live relation rows exist. It is closed at
            // the end of each iteration.
            String sqlStringAll = "select * from cal_relation where is_delete = 0";
            Cursor cursorAll = db.rawQuery(sqlStringAll, null);
            System.out.println("all cal_relation count : " + cursorAll.getCount());

            // Finds live relation rows, those with is_delete = 0, for this app event. Its row
            // count picks the branch below.
            String sqlString = " select * from cal_relation where pt_event_id = '" + eventItem.getEventId()+"' and is_delete = 0 ";
            Cursor cursorCheck = db.rawQuery(sqlString, null);
            System.out.println(" check sql string : " + sqlString);

            // Reads the static calendar id, so prepareSystemCalAllAccount or getCalAccountId must
            // have run first. Otherwise events are written with calendar id 0.
            long calID = LOCAL_CAL_ACCOUNT_ID;
            System.out.println("calId : " + calID);
            long eventID = 0;

            // Both times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default zone. Text
            // that cannot be parsed becomes the current time.
            Calendar beginTime = stringToCalendar(eventItem.getEventDtStart());
            long startMillis = beginTime.getTimeInMillis();
            Calendar endTime = stringToCalendar(eventItem.getEventDtEnd());
            long endMillis = endTime.getTimeInMillis();

            ContentResolver cr = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put(Events.DTSTART, startMillis);
            values.put(Events.DTEND, endMillis);
            values.put(Events.TITLE, eventItem.getEventSummary());
            values.put(Events.DESCRIPTION, eventItem.getEventDescription());
            // The event time zone is a fixed ID, independent of the device zone used above to turn
            // the strings into milliseconds.
            values.put(Events.EVENT_TIMEZONE, "Asia/Shanghai");
            // The item's rule string is passed to the provider as is. A recurring rule makes the
            // provider expand the event into several instances.
            values.put(Events.RRULE, eventItem.getEventRRule());
            values.put(Events.GUESTS_CAN_INVITE_OTHERS, false);
            values.put(Events.GUESTS_CAN_MODIFY, false);
            values.put(Events.GUESTS_CAN_SEE_GUESTS, false);
            System.out.println("ptime event title : " + eventItem.getEventSummary() + " desc : " + eventItem.getEventDescription() + " rrule : "+ eventItem.getEventRRule());
            // With no live relation, the event is new to the provider. An item that is already
            // marked deleted is then skipped entirely, so nothing is inserted.
            if(cursorCheck.getCount() == 0){
                if(eventItem.getEventIsDeleted() == 0){
                    // CALENDAR_ID is put only on insert, so an update never moves an existing
                    // event to another calendar.
                    values.put(Events.CALENDAR_ID, calID);
                    Uri uri = cr.insert(Events.CONTENT_URI, values);

                    //上面我们插入了事件，返回一个Uri对象，在这里我们通过uri截取这个新的事件的id
                    eventID = Long.parseLong(uri.getLastPathSegment());

                    //这一步目标是存入romote_event_id也就是我们自己的服务器上的id以及有关id
                    //给新插入事件的id值返回值
                    ContentValues contentValues = new ContentValues();
                    // Records the pairing, so the next call finds this relation row and updates
                    // event 57 instead of inserting a duplicate.
                    contentValues.put("pt_event_id",eventItem.getEventId());
                    contentValues.put("local_event_id", eventID);
                    contentValues.put("is_delete", 0);

                    db.insert("cal_relation", null, contentValues);

                    System.out.println(" in add system_cal event id : " + eventID);
                    System.out.println(" in add system_cal event summary : " + eventItem.getEventSummary() + " rrule : " + eventItem.getEventRRule());
                }
            }else{
                //先把pt 和 local的id取出来，update直接更新的是pt_event的属性
                cursorCheck.moveToNext();
                eventID = cursorCheck.getLong(cursorCheck.getColumnIndex("local_event_id"));

                String selection = "((" + Events.CALENDAR_ID + " = ?) AND (" + Events._ID + " = ?))";
                // The update matches both calendar id and event _ID, so an event with that id in
                // another calendar is left alone. This update also runs for items about to be
                // deleted below.
                String[] selectionArgs = {calID + "", eventID + ""};
                cr.update(Events.CONTENT_URI, values, selection, selectionArgs);
                System.out.println(" in update system_cal event id : " + eventID);
            }

            // For a deleted item, the relation rows are removed whatever their is_delete value.
            // The provider event and its reminders are removed only if a live relation supplied
            // eventID.
            if(eventItem.getEventIsDeleted() == 1){
                String selectionPt = "( pt_event_id = ? )";
                String[] selectionPtArgs = {eventItem.getEventId()+""};

                db.delete("cal_relation", selectionPt, selectionPtArgs);

                // With no live relation, eventID is still 0, so the provider delete is skipped.
                if (cursorCheck.getCount() > 0) {
                    String selectionLocal = "((" + Events.CALENDAR_ID + " = ?) AND ("
                            + Events._ID + " = ?))";
                    String[] selectionLocalArgs = {calID + "", eventID + ""};

                    cr.delete(Events.CONTENT_URI, selectionLocal, selectionLocalArgs);

                    // Reminders are deleted by event id alone, which drops every reminder row of
                    // that event.
                    String selectionLocalReminder = "(" + Reminders.EVENT_ID + " = ?)";
                    String[] selectionLocalReminderArgs = {eventID + ""};
                    cr.delete(Reminders.CONTENT_URI, selectionLocalReminder, selectionLocalReminderArgs);
                }
            }else{
                // The remind string is parsed as minutes before the event. Example: "15" gives a
                // 15-minute alert, while any negative value leaves existing reminders untouched.
                // Text that is not a number makes parseInt throw.
                if (Integer.parseInt(eventItem.getEventRemind()) >= 0) {
                    System.out.println("check remind value : " + Integer.parseInt(eventItem.getEventRemind()));
                    System.out.println("check remind cal_id : " + calID + " eventId : " + eventID);
                    ContentResolver crRemind = context.getContentResolver();
                    String queryReminderString = "(" + Reminders.EVENT_ID + " = ?)";
                    String[] queryReminderArgs = {"" + eventID};
                    // Looks for existing reminder rows of the provider event, to choose between
                    // insert and update.
                    Cursor cursorReminder = crRemind.query(Reminders.CONTENT_URI, null, queryReminderString, queryReminderArgs, null);

                    ContentValues valuesRemind = new ContentValues();
                    valuesRemind.put(Reminders.MINUTES, Integer.parseInt(eventItem.getEventRemind()));
                    // Alert Methods: Default(0), Alert(1), Email(2), SMS(3)
                    valuesRemind.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                    System.out.println("check remind count : " + cursorReminder.getCount());
                    // If event didn't have any reminder before, insert
                    if (cursorReminder.getCount() == 0) {
                        valuesRemind.put(Reminders.EVENT_ID, eventID);
                        Uri uriReminder = crRemind.insert(Reminders.CONTENT_URI, valuesRemind);
                    } else {
                        // Event may have multiple reminders, not only one
                        crRemind.update(Reminders.CONTENT_URI, valuesRemind, queryReminderString, queryReminderArgs);
                    }
                    // Closed in this branch only, right after its count is used.
                    cursorReminder.close();

                }
            }

            // Both cursors are opened fresh for each item, so they are closed at the end of every
            // iteration.
            cursorAll.close();
            cursorCheck.close();
        }

        // Closed once, after all items are processed.
        db.close();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default zone. On a ParseException it logs the error and
     * falls back to the current time rather than failing.
     */
    private Calendar stringToCalendar(String stringTime){
        SimpleDateFormat t=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = t.parse(stringTime);
        } catch (ParseException e) {
            e.printStackTrace();
            date=new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Formats a Calendar back to "yyyy-MM-dd HH:mm:ss", the same pattern stringToCalendar parses.
     * It returns an empty string if formatting throws.
     */
    private String calendarToString(Calendar calendar){
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString;
        try{
            dateString = sdf.format(calendar.getTime());
        }catch (Exception e){
            e.printStackTrace();
            dateString = "";
        }

        return dateString;
    }


    /**
     * Returns one EventItem for each occurrence of the app's local-calendar events in the seven
     * days from startDay. Each item carries the occurrence's own start and end in place of the
     * stored ones. The steps are: query provider instances, collect their event ids, map local ids
     * to app ids through cal_relation, load the matching app events, then pair them in instance
     * order.
     */
    public ArrayList<EventItem> checkWeekDayHasEvents(final Context context, Date startDay){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        calendarStart.setTime(startDay);
        calendarEnd.setTime(startDay);
        // The window ends seven calendar days after startDay. Adding DATE keeps the same clock
        // time even across a daylight-saving change.
        calendarEnd.add(calendarEnd.DATE, 7);

        Date endDay = calendarEnd.getTime();

        // Both window ends pass through TimeTools.dateTimeToMillsDate before they are appended to
        // the URI.
        long startLong = TimeTools.dateTimeToMillsDate(startDay);
        long endLong = TimeTools.dateTimeToMillsDate(endDay);
        ArrayList<EventItem> eventItems = new ArrayList<EventItem>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor eventCursor = null;
        boolean couldDoCursor = false;

        // Builds an instances URI of the form instances/when/{begin}/{end}. It tries the
        // "calendar" authority first and the "com.android.calendar" authority below.
        Uri.Builder builder = Uri.parse("content://calendar/instances/when").buildUpon();
        ContentUris.appendId(builder, startLong);
        ContentUris.appendId(builder, endLong);

        try {

            eventCursor = contentResolver.query(builder.build(),
                    new String[] { CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_ID}, "Events." + CalendarContract.Instances.CALENDAR_ID
                            + "=" + LOCAL_CAL_ACCOUNT_ID, null,
                    CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");

            // if query successful
            couldDoCursor = true;
        } catch (IllegalArgumentException e) {
            System.out.println("get content resolver catch exception");
            e.printStackTrace();
        }

        // A null cursor from the first authority triggers the same query against
        // com.android.calendar.
        if (eventCursor == null) { // fall back to com.android.calendar if there is any problem
            builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
            ContentUris.appendId(builder, startLong);
            ContentUris.appendId(builder, endLong);
            try {
                eventCursor = contentResolver.query(builder.build(), new String[] {
                        Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_ID}, "Events."
                        + Instances.CALENDAR_ID + "=" + LOCAL_CAL_ACCOUNT_ID, null,
                        Instances.START_DAY + " ASC, " + Instances.START_MINUTE + " ASC");
                // if query successful
                couldDoCursor = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Only a successful query with at least one instance builds results. Otherwise an empty
        // list is returned.
        if (couldDoCursor && eventCursor.getCount() > 0) {
            ArrayList<SystemCalItem> systemCalItems = new ArrayList<SystemCalItem>();
            HashMap<String ,String> calRelationHashMap = new HashMap<String ,String>();
            HashMap<String ,EventItem> eventItemHashMap = new HashMap<String ,EventItem>();

            //这里考虑一次性读取所有符合的事件，做一次hashmap，然后逐步判断
            //pt_event_id可以当作key，hashmap存(local_id,pt_id)，以及(pt_id,eventObject)
            int tempCounter = 1;
            // Builds a SQL IN list from the instance event ids. Example: instances of events 12,
            // 12 and 15 give "('12','12','15')". A recurring event appears once for each
            // occurrence.
            String queryIds = "(";
            while (eventCursor.moveToNext()) {
                if(tempCounter > 1) queryIds += ",";
                String title = eventCursor.getString(0);
                Date begin = new Date(eventCursor.getLong(1));
                Date end = new Date(eventCursor.getLong(2));
                // The all-day flag is read only for the log line below.
                Boolean allDay = !eventCursor.getString(3).equals("0");
                long eventId = eventCursor.getLong(4);

                System.out.println("#################################### Title: " + title + " Begin: " + begin + " End: "
                        + end + " All Day: " + allDay + " eventId : " + eventId);
                queryIds += "'" + eventId + "'";
                tempCounter ++;
                systemCalItems.add(new SystemCalItem(eventId, begin, end));
            }
            queryIds += ")";

            //取出cal_relation表中现存数据放入hashmap中
            String checkString = "select * from cal_relation where 1 = 1";
            Cursor cursorCheck = db.rawQuery(checkString, null);
            while(cursorCheck.moveToNext()){
                int checkLocalEventId = cursorCheck.getInt(cursorCheck.getColumnIndex("local_event_id"));
                int checkPtEventId = cursorCheck.getInt(cursorCheck.getColumnIndex("pt_event_id"));
                calRelationHashMap.put(String.valueOf(checkLocalEventId), String.valueOf(checkPtEventId));
            }
            cursorCheck.close();

            //构建查询字符串
            String queryString = "select events.*,cal_relation.local_event_id from events left outer join cal_relation on cal_relation.pt_event_id = events.event_id where cal_relation.local_event_id in " + queryIds;
            Cursor cursorEvents = db.rawQuery(queryString, null);
            ContentResolver crRemind = context.getContentResolver();
            while(cursorEvents.moveToNext()){
                EventItem eventItem = new EventItem(cursorEvents.getInt(cursorEvents.getColumnIndex("event_id")),
                        cursorEvents.getInt(cursorEvents.getColumnIndex("calendar_id")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("calendar_name")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("summary")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("dtstart")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("dtend")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("description")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("duration")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("until")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("rrule")),
                        String.valueOf(cursorEvents.getInt(cursorEvents.getColumnIndex("remind"))),
                        cursorEvents.getString(cursorEvents.getColumnIndex("created_at")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("updated_at")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("user_name")),
                        cursorEvents.getInt(cursorEvents.getColumnIndex("is_deleted")));
                // Keyed by app event id, so each app event is built once however many instances it
                // has.
                eventItemHashMap.put(String.valueOf(cursorEvents.getInt(cursorEvents.getColumnIndex("event_id"))), eventItem);
            }
            cursorEvents.close();

            // Walks instances in provider order, by start day and then start minute. Example: an
            // instance of local event 12 maps to app id "3", and a copy of app event 3 gets that
            // instance's begin and end. Instances with no relation or no app row are skipped.
            for(int k = 0;k < systemCalItems.size();k ++){
                SystemCalItem tempSystemCalItem = systemCalItems.get(k);
                long tempLocalEventId = tempSystemCalItem.getSystemEventId();
                String targetEventId = calRelationHashMap.get(String.valueOf(tempLocalEventId));
                EventItem targetEventItem = eventItemHashMap.get(targetEventId);
                if(targetEventItem != null){
                    EventItem resultEventItem = new EventItem(
                            targetEventItem.getEventId(),targetEventItem.getEventCalendarId(),targetEventItem.getEventCalendarName(),
                            targetEventItem.getEventSummary(), TimeTools.dateToStringWhole(tempSystemCalItem.getSystemEventStart()),
                            TimeTools.dateToStringWhole(tempSystemCalItem.getSystemEventEnd()), targetEventItem.getEventDescription(),
                            targetEventItem.getEventDuration(),targetEventItem.getEventUtil(),targetEventItem.getEventRRule(),
                            targetEventItem.getEventRemind(),targetEventItem.getEventCreatedAt(),targetEventItem.getEventUpdatedAt(),
                            targetEventItem.getEventUserName(),targetEventItem.getEventIsDeleted());
                    eventItems.add(resultEventItem);
                }
            }

        }
        // The provider cursor may be open even when no rows were found, so it is closed here on
        // every path.
        if (eventCursor != null) eventCursor.close();
        db.close();
        return eventItems;
    }

    /**
     * Works like checkWeekDayHasEvents over a window of one day, or seven when isWeek is true. The
     * window ends are raw Calendar milliseconds. When isReminder is true, it also drops every
     * event that has no reminder row in the provider.
     */
    public ArrayList<EventItem> getDayEvents(final Context context, Date dateStart, boolean isWeek, boolean isReminder) {

        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        System.out.println("in dataStart : " + dateStart.getTime() + " ....OR : " + dateStart.toString());
        ArrayList<EventItem> eventItems = new ArrayList<EventItem>();
        ArrayList<String> displayNames = new ArrayList<String>();
        final Calendar startTime = Calendar.getInstance();
        startTime.setTime(dateStart);

        final Calendar endTime = Calendar.getInstance();
        endTime.setTime(dateStart);

        if(!isWeek){
            // Example: a start of midnight gives an end of the next midnight, so the window covers
            // one calendar day.
            endTime.add(endTime.DATE, 1);
        }else{
            endTime.add(endTime.DATE, 7);
        }

        final Date dateEnd = endTime.getTime();
        System.out.println(" in systemcal end time is : " + dateEnd);

        ContentResolver contentResolver = context.getContentResolver();
        Cursor eventCursor = null;
        boolean couldDoCursor = false;

        try {
            Uri.Builder builder = Uri.parse("content://calendar/instances/when").buildUpon();
            long now = new Date().getTime();
            ContentUris.appendId(builder, startTime.getTimeInMillis());
            ContentUris.appendId(builder, endTime.getTimeInMillis());

            eventCursor = contentResolver.query(builder.build(),
                    new String[] { CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_ID}, "Events." + CalendarContract.Instances.CALENDAR_ID
                            + "=" + LOCAL_CAL_ACCOUNT_ID, null,
                    CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");

            // if query successful
            couldDoCursor = true;
        } catch (IllegalArgumentException e) {
            System.out.println("get content resolver catch exception");
            e.printStackTrace();
        }

        // Same fallback as in checkWeekDayHasEvents: a null cursor from the first authority leads
        // to a retry with com.android.calendar.
        if (eventCursor == null) { // fall back to com.android.calendar if there is any problem
            try {
                Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
                ContentUris.appendId(builder, startTime.getTimeInMillis());
                ContentUris.appendId(builder, endTime.getTimeInMillis());
                eventCursor = contentResolver.query(builder.build(), new String[] {
                        Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_ID}, "Events."
                        + Instances.CALENDAR_ID + "=" + LOCAL_CAL_ACCOUNT_ID, null,
                        Instances.START_DAY + " ASC, " + Instances.START_MINUTE + " ASC");
                // if query successful
                couldDoCursor = true;
            } catch (IllegalArgumentException e) {
                System.out.println("get instances catch exception");
                e.printStackTrace();
            }
        }

        // Both the flag and a non-empty result are required before any app data is read.
        if (couldDoCursor && eventCursor.getCount() > 0) {
            ArrayList<SystemCalItem> systemCalItems = new ArrayList<SystemCalItem>();
            HashMap<String ,String> calRelationHashMap = new HashMap<String ,String>();
            HashMap<String ,EventItem> eventItemHashMap = new HashMap<String ,EventItem>();

            //这里考虑一次性读取所有符合的事件，做一次hashmap，然后逐步判断
            //pt_event_id可以当作key，hashmap存(local_id,pt_id)，以及(pt_id,eventObject)
            int tempCounter = 1;
            // Same IN list as in checkWeekDayHasEvents, with one quoted id per instance and
            // repeats for recurring events.
            String queryIds = "(";
            while (eventCursor.moveToNext()) {
                if(tempCounter > 1) queryIds += ",";
                String title = eventCursor.getString(0);
                Date begin = new Date(eventCursor.getLong(1));
                Date end = new Date(eventCursor.getLong(2));
                Boolean allDay = !eventCursor.getString(3).equals("0");
                long eventId = eventCursor.getLong(4);

                System.out.println("#################################### Title: " + title + " Begin: " + begin + " End: "
                        + end + " All Day: " + allDay + " eventId : " + eventId);
                queryIds += "'" + eventId + "'";
                tempCounter ++;
                systemCalItems.add(new SystemCalItem(eventId, begin, end));
            }
            queryIds += ")";

            //取出cal_relation表中现存数据放入hashmap中
            String checkString = "select * from cal_relation where 1 = 1";
            Cursor cursorCheck = db.rawQuery(checkString, null);
            while(cursorCheck.moveToNext()){
                int checkLocalEventId = cursorCheck.getInt(cursorCheck.getColumnIndex("local_event_id"));
                int checkPtEventId = cursorCheck.getInt(cursorCheck.getColumnIndex("pt_event_id"));
                calRelationHashMap.put(String.valueOf(checkLocalEventId), String.valueOf(checkPtEventId));
            }
            cursorCheck.close();

            //构建查询字符串
            String queryString = "select events.*,cal_relation.local_event_id from events left outer join cal_relation on cal_relation.pt_event_id = events.event_id where cal_relation.local_event_id in " + queryIds;
            System.out.println("query string : " + queryString);
            Cursor cursorEvents = db.rawQuery(queryString, null);
            System.out.println("cursorevents count : " + cursorEvents.getCount());
            ContentResolver crRemind = context.getContentResolver();

            while(cursorEvents.moveToNext()){
                //check if this event had remind in system calendar
                int tempEventLocalId = cursorEvents.getInt(cursorEvents.getColumnIndex("local_event_id"));
                // The reminder lookup uses the provider event id from the relation row. An event
                // without reminders is never put in the map, so the final loop drops every one of
                // its instances.
                if(isReminder){
                    String queryReminderString = "(" + Reminders.EVENT_ID + " = ?)";
                    String[] queryReminderArgs = {"" + tempEventLocalId};
                    Cursor cursorReminder = crRemind.query(Reminders.CONTENT_URI, null, queryReminderString, queryReminderArgs, null);
                    // The count is taken before close, because the cursor cannot be read after it
                    // is closed.
                    boolean noReminder = cursorReminder.getCount() == 0;
                    cursorReminder.close();
                    if (noReminder) continue;
                }
                EventItem eventItem = new EventItem(cursorEvents.getInt(cursorEvents.getColumnIndex("event_id")),
                        cursorEvents.getInt(cursorEvents.getColumnIndex("calendar_id")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("calendar_name")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("summary")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("dtstart")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("dtend")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("description")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("duration")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("until")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("rrule")),
                        String.valueOf(cursorEvents.getInt(cursorEvents.getColumnIndex("remind"))),
                        cursorEvents.getString(cursorEvents.getColumnIndex("created_at")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("updated_at")),
                        cursorEvents.getString(cursorEvents.getColumnIndex("user_name")),
                        cursorEvents.getInt(cursorEvents.getColumnIndex("is_deleted")));
                eventItemHashMap.put(String.valueOf(cursorEvents.getInt(cursorEvents.getColumnIndex("event_id"))), eventItem);
            }
            cursorEvents.close();

            // Produces one result per instance in start order, copying the app event with the
            // occurrence's own start and end.
            for(int k = 0;k < systemCalItems.size();k ++){
                SystemCalItem tempSystemCalItem = systemCalItems.get(k);
                long tempLocalEventId = tempSystemCalItem.getSystemEventId();
                String targetEventId = calRelationHashMap.get(String.valueOf(tempLocalEventId));
                EventItem targetEventItem = eventItemHashMap.get(targetEventId);
                if(targetEventItem != null){
                    EventItem resultEventItem = new EventItem(
                            targetEventItem.getEventId(),targetEventItem.getEventCalendarId(),targetEventItem.getEventCalendarName(),
                            targetEventItem.getEventSummary(), TimeTools.dateToStringWhole(tempSystemCalItem.getSystemEventStart()),
                            TimeTools.dateToStringWhole(tempSystemCalItem.getSystemEventEnd()), targetEventItem.getEventDescription(),
                            targetEventItem.getEventDuration(),targetEventItem.getEventUtil(),targetEventItem.getEventRRule(),
                            targetEventItem.getEventRemind(),targetEventItem.getEventCreatedAt(),targetEventItem.getEventUpdatedAt(),
                            targetEventItem.getEventUserName(),targetEventItem.getEventIsDeleted());
                    eventItems.add(resultEventItem);
                }
            }

        }


        // Closed after the results are built, or directly when nothing matched.
        if (eventCursor != null) eventCursor.close();
        db.close();
        return eventItems;
    }

    /**
     * Does nothing until a calendar id is known. It keeps the app events row but sets its
     * is_deleted to 1. Then, if a relation exists, it deletes all relation rows for the id and the
     * provider event with that _ID.
     */
    public void deleteSingleEvent(Context context, int eventId){
        if(LOCAL_CAL_ACCOUNT_ID != 0){
            db = DatabaseHelper.getInstance(context).getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("is_deleted",1);

            // A soft delete: the row stays in the events table with its flag set, so
            // clearAllCalData's flag filter still matches it.
            db.update("events",contentValues, "event_id = '" + eventId + "' ", null);

            String checkString = "select * from cal_relation where pt_event_id = '" + eventId + "'";
            Cursor cursorGetCal = db.rawQuery(checkString, null);
            // Only the first relation row supplies the provider id. The delete statement below
            // then removes every relation row of this app event.
            if(cursorGetCal.moveToNext()){
                int tempSysEventId = cursorGetCal.getInt(cursorGetCal.getColumnIndex("local_event_id"));
                db.execSQL("delete from cal_relation where pt_event_id = '" + eventId + "'");
                ContentResolver cr = context.getContentResolver();
                Uri uriEvents = CalendarContract.Events.CONTENT_URI;
                String selectionEvents = "(" + Events._ID + " = ?)";
                String[] selectionArgsEvents = {tempSysEventId + ""};
                // The provider delete matches on _ID alone, without a calendar filter.
                cr.delete(uriEvents, selectionEvents, selectionArgsEvents);
            }
            cursorGetCal.close();
            db.close();
        }
    }

    /**
     * Logs each event of the local calendar with its title, start, end and rule. It reads only the
     * provider and never opens the app database.
     */
    public void showAllEvents(Context context){

        String[] projection = new String[] {
                CalendarContract.Events._ID,CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.RRULE, CalendarContract.Events.DURATION
        };

        // The calendar id is written straight into the selection. While it is 0, only events
        // stored with calendar id 0 are listed.
        String selection =  "( " + Events.CALENDAR_ID + " = " + LOCAL_CAL_ACCOUNT_ID + " )";

        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,projection, selection,null, null);

        while(cursor.moveToNext()){
            String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            // DTSTART and DTEND hold epoch milliseconds, so these strings are numbers, not
            // formatted dates.
            String dateStart = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            String dateEnd = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND));
            String rrule = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RRULE));
            System.out.println("title : " + title + " dtstart :  " + dateStart + " dtend : " + dateEnd + " rrule :  " + rrule);
        }
        cursor.close();

    }

    /**
     * Runs only when a calendar id is known. It deletes the provider events first, then the
     * relation rows, then the calendar itself, then the events rows. Only rows whose flag is 0 or
     * 1 are matched. LOCAL_CAL_ACCOUNT_ID is then reset to 0, so the next sync makes the calendar afresh.
     */
    public void clearAllCalData(Context context){
        if(LOCAL_CAL_ACCOUNT_ID != 0) {
            //首先得到所有存在日历的event，删除这个event
            db = DatabaseHelper.getInstance(context).getWritableDatabase();

            ContentResolver cr = context.getContentResolver();
            Uri uriEvents = CalendarContract.Events.CONTENT_URI;
            String selectionEvents = "(" + Events.CALENDAR_ID + " = ?)";
            String[] selectionArgsEvents = {LOCAL_CAL_ACCOUNT_ID + ""};

            // The static id selects the events, so events in other calendars on the device are not
            // touched.
            cr.delete(uriEvents, selectionEvents, selectionArgsEvents);

            String[] deleteArgs = {"1", "0"};
            db.delete("cal_relation", "(is_delete = ?) OR (is_delete = ?)", deleteArgs);

            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String selection = "((" + Calendars.ACCOUNT_NAME + " = ?) AND ("
                    + Calendars.ACCOUNT_TYPE + " = ?))";
            String[] selectionArgs = new String[] {LOCAL_CAL_ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL};

            // The calendar is matched by account name and type, which covers every local calendar
            // created under the app's account.
            cr.delete(uri, selection, selectionArgs);

            String[] deleteEventsArgs = {"1", "0"};
            db.delete("events", "(is_deleted = ?) OR (is_deleted = ?)", deleteEventsArgs);
            LOCAL_CAL_ACCOUNT_ID = 0;

            db.close();
        }
    }

    /**
     * One provider instance: the provider event id and that occurrence's begin and end. It is an
     * inner class, so each item is created through a SystemCal object.
     */
    class SystemCalItem{
        private long SystemEventId;
        private Date SystemEventStart;
        private Date SystemEventEnd;

        /**
         * Stores the Date objects it is given, not copies of them.
         */
        public SystemCalItem(long systemEventId,Date systemEventStart, Date systemEventEnd){
            SystemEventId = systemEventId;
            SystemEventStart = systemEventStart;
            SystemEventEnd = systemEventEnd;
        }

        public long getSystemEventId() {
            return SystemEventId;
        }

        public Date getSystemEventStart() { return SystemEventStart; }

        public Date getSystemEventEnd() { return SystemEventEnd; }
    }

}
