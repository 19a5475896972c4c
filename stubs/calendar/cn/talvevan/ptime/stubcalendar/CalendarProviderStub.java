/*
 * Stand-in for the Android system calendar provider (authority com.android.calendar), which this host lacks:
 * calendars, events and reminders kept in SQLite, and the instances query over a time range
 * (instances/when/<begin>/<end>) answered from the stored events, repeat rules expanded as far as the rules the
 * app writes need (FREQ DAILY/WEEKLY/MONTHLY/YEARLY with COUNT, UNTIL, BYDAY, BYMONTHDAY, BYYEARDAY).
 * Registered under com.android.calendar by the tests and the start command (AppRun.calendar()).
 */
package cn.talvevan.ptime.stubcalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarProviderStub extends ContentProvider {

    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar_provider_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table Calendars (_id integer primary key autoincrement, name text, account_name text,"
                        + " account_type text, calendar_displayName text, visible integer, calendar_color integer,"
                        + " calendar_access_level integer, sync_events integer, calendar_timezone text,"
                        + " ownerAccount text, canOrganizerRespond integer)");
                db.execSQL("create table Events (_id integer primary key autoincrement, calendar_id integer, title text,"
                        + " description text, eventLocation text, dtstart integer, dtend integer, duration text,"
                        + " eventTimezone text, rrule text, allDay integer not null default 0,"
                        + " guestsCanInviteOthers integer, guestsCanModify integer, guestsCanSeeGuests integer)");
                db.execSQL("create table Reminders (_id integer primary key autoincrement, event_id integer,"
                        + " minutes integer, method integer)");
                db.execSQL("create table Instances (_id integer primary key autoincrement, event_id integer,"
                        + " begin integer, end integer, startDay integer, endDay integer, startMinute integer,"
                        + " endMinute integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names; "instances" for instances/when/<begin>/<end>. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        switch (first) {
            case "calendars":
                return "Calendars";
            case "events":
                return "Events";
            case "reminders":
                return "Reminders";
            case "instances":
                if (path.size() == 4 && path.get(1).equals("when")) {
                    return "instances";
                }
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    /** A selection narrowed to the row id a URI like events/<id> names. */
    private static String byId(Uri uri, String selection) {
        if (uri.getPathSegments().size() != 2) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!table.equals("instances")) {
            return db.query(table, projection, byId(uri, selection), selectionArgs, null, null, sortOrder);
        }
        List<String> path = uri.getPathSegments();
        expand(db, Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
        return db.query("Instances INNER JOIN Events ON (Instances.event_id = Events._id)", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // As on a device, only a sync adapter may add a calendar.
        if (table.equals("Calendars") && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
            throw new IllegalArgumentException("Only sync adapters may insert calendars");
        }
        check(table, values);
        long id = helper.getWritableDatabase().insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(table(uri), values);
        return helper.getWritableDatabase().update(table(uri), values, byId(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals("Events")) {
            // An event's reminders go with it.
            db.delete("Reminders", "event_id IN (SELECT _id FROM Events WHERE " + (byId(uri, selection) == null
                    ? "1" : byId(uri, selection)) + ")", selectionArgs);
        }
        // Event rows are removed outright for every caller, whereas the Android provider removes
        // them only for sync-adapter callers and otherwise marks the event deleted and dirty.
        return db.delete(table, byId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** As on a device, an event's repeat rule must parse, or the event is refused. */
    private static void check(String table, ContentValues values) {
        // Only the repeat rule is checked here, whereas the Android provider also refuses an
        // inserted event that has no DTSTART or no EVENT_TIMEZONE.
        String rrule = values.getAsString(CalendarContract.Events.RRULE);
        if (!table.equals("Events") || rrule == null || rrule.length() == 0) {
            return;
        }
        Map<String, String> rule = rule(rrule);
        String freq = rule.get("FREQ");
        if (freq == null || !"DAILY WEEKLY MONTHLY YEARLY".contains(freq)) {
            throw new IllegalArgumentException("Invalid recurrence rule: " + rrule);
        }
        if (rule.containsKey("UNTIL")) {
            until(rule.get("UNTIL"));
        }
        if (rule.containsKey("COUNT")) {
            Integer.parseInt(rule.get("COUNT"));
        }
    }

    /** Fills Instances with the occurrences of every event that overlap [begin, end]. */
    private void expand(SQLiteDatabase db, long begin, long end) {
        db.delete("Instances", null, null);
        Cursor events = db.query("Events", new String[]{"_id", "dtstart", "dtend", "eventTimezone", "rrule"},
                null, null, null, null, null);
        while (events.moveToNext()) {
            long start = events.getLong(1);
            // The length comes from dtend only and the duration column is never read. A repeating
            // event written with DURATION, as the Android provider expects for repeats, therefore
            // gets zero-length instances here.
            long length = events.isNull(2) ? 0 : events.getLong(2) - start;
            TimeZone zone = events.isNull(3) ? TimeZone.getDefault() : TimeZone.getTimeZone(events.getString(3));
            Map<String, String> rule = rule(events.isNull(4) ? "" : events.getString(4));
            Calendar day = Calendar.getInstance(zone);
            day.setTimeInMillis(start);
            int count = 0;
            int limit = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
            long until = rule.containsKey("UNTIL") ? until(rule.get("UNTIL")) : Long.MAX_VALUE;
            String freq = rule.get("FREQ");
            // The walk moves one day at a time and never reads INTERVAL, so every matching day
            // counts. The Android provider honours INTERVAL, so FREQ=WEEKLY;INTERVAL=2 there gives
            // every other week.
            for (; day.getTimeInMillis() <= end && day.getTimeInMillis() <= until && count < limit;
                 day.add(Calendar.DATE, 1)) {
                if (!matches(freq, rule, day, start, zone)) {
                    continue;
                }
                count++;
                long occurrence = day.getTimeInMillis();
                if (occurrence + length >= begin) {
                    ContentValues row = new ContentValues();
                    row.put("event_id", events.getLong(0));
                    row.put("begin", occurrence);
                    row.put("end", occurrence + length);
                    row.put("startDay", julianDay(occurrence));
                    row.put("endDay", julianDay(occurrence + length));
                    row.put("startMinute", minuteOfDay(occurrence));
                    row.put("endMinute", minuteOfDay(occurrence + length));
                    db.insert("Instances", null, row);
                }
                if (freq == null) {
                    break;
                }
            }
        }
        events.close();
    }

    /** Whether the day holds an occurrence of the rule; an event without a rule occurs on its first day only. */
    private static boolean matches(String freq, Map<String, String> rule, Calendar day, long start, TimeZone zone) {
        Calendar first = Calendar.getInstance(zone);
        first.setTimeInMillis(start);
        if (freq == null || freq.equals("DAILY")) {
            return true;
        }
        switch (freq) {
            case "WEEKLY":
                String byDay = rule.get("BYDAY");
                return byDay == null ? day.get(Calendar.DAY_OF_WEEK) == first.get(Calendar.DAY_OF_WEEK)
                        : byDay.contains(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
            case "MONTHLY":
                return day.get(Calendar.DAY_OF_MONTH) == (rule.containsKey("BYMONTHDAY")
                        ? Integer.parseInt(rule.get("BYMONTHDAY")) : first.get(Calendar.DAY_OF_MONTH));
            default:
                if (rule.containsKey("BYYEARDAY")) {
                    return day.get(Calendar.DAY_OF_YEAR) == Integer.parseInt(rule.get("BYYEARDAY"));
                }
                return day.get(Calendar.MONTH) == first.get(Calendar.MONTH)
                        && day.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH);
        }
    }

    private static Map<String, String> rule(String rrule) {
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return parts;
    }

    /** UNTIL as yyyyMMdd'T'HHmmss'Z' (UTC), or a bare date. */
    private static long until(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid UNTIL " + value);
        }
    }

    private static long julianDay(long millis) {
        return (millis + TimeZone.getDefault().getOffset(millis)) / 86400000L + 2440588;
    }

    private static int minuteOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
}
