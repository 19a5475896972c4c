/*
 * Holds one calendar: its id and name, an int ownership flag, and the id and name of the app it is
 * linked to. The constructor sets each field, and there are no setters.
 */
package cn.talvevan.ptime.object;

public class CalendarItem {
    private int CalendarId;
    private String CalendarName;
    /**
     * An int flag rather than a boolean; its values are not interpreted here.
     */
    private int CalendarIsOwn;
    /**
     * The app id and app name are stored side by side without any cross-check.
     */
    private int CalendarAppId;
    private String CalendarAppName;

    public CalendarItem(int calendarId, String calendarName, int calendarIsOwn, int calendarAppId, String calendarAppName) {
        CalendarId = calendarId;
        CalendarName = calendarName;
        CalendarIsOwn = calendarIsOwn;
        CalendarAppId = calendarAppId;
        CalendarAppName = calendarAppName;
    }

    public int getCalendarId() {
        return CalendarId;
    }

    public String getCalendarName() {
        return CalendarName;
    }

    public int getCalendarIsOwn() {
        return CalendarIsOwn;
    }

    public int getCalendarAppId() {
        return CalendarAppId;
    }

    public String getCalendarAppName() {
        return CalendarAppName;
    }
}
