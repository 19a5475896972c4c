/*
 * Holds one calendar event: ids for the event and its calendar, the calendar name, timing strings,
 * texts, the user name and an int deleted flag. The constructor sets each field, and there are no
 * setters. Every time and rule value stays a raw string, so any date handling happens in the code
 * that reads these objects.
 */
package cn.talvevan.ptime.object;

public class EventItem {
    private int EventId;
    private int EventCalendarId;
    private String EventCalendarName;
    private String EventSummary;

    /**
     * Start, end and duration are stored separately and are not checked against one another.
     */
    private String EventDtStart;
    private String EventDtEnd;
    private String EventDescription;
    private String EventDuration;
    private String EventUtil;
    /**
     * Kept as an opaque string; no rule is expanded or applied here.
     */
    private String EventRRule;
    private String EventRemind;
    private String EventCreatedAt;
    private String EventUpdatedAt;

    private String EventUserName;
    /**
     * An int flag that is set only by the constructor.
     */
    private int EventIsDeleted;


    /**
     * There are fifteen parameters, and the third through the fourteenth are twelve Strings in a
     * row. Swapping two of them still compiles, so the order must match the field order exactly.
     */
    public EventItem(int eventId, int eventCalendarId, String eventCalendarName, String eventSummary, String eventDtStart, String eventDtEnd, String eventDescription, String eventDuration, String eventUtil, String eventRRule, String eventRemind, String eventCreatedAt, String eventUpdatedAt, String eventUserName, int eventIsDeleted) {
        EventId = eventId;
        EventCalendarId = eventCalendarId;
        EventCalendarName = eventCalendarName;
        EventSummary = eventSummary;
        EventDtStart = eventDtStart;
        EventDtEnd = eventDtEnd;
        EventDescription = eventDescription;
        EventDuration = eventDuration;
        EventUtil = eventUtil;
        EventRRule = eventRRule;
        EventRemind = eventRemind;
        EventCreatedAt = eventCreatedAt;
        EventUpdatedAt = eventUpdatedAt;
        EventUserName = eventUserName;
        EventIsDeleted = eventIsDeleted;

    }

    public int getEventId() {
        return EventId;
    }

    public int getEventCalendarId() {
        return EventCalendarId;
    }

    public String getEventCalendarName() {
        return EventCalendarName;
    }

    public String getEventSummary() {
        return EventSummary;
    }

    public String getEventDtStart() {
        return EventDtStart;
    }

    public String getEventDtEnd() {
        return EventDtEnd;
    }

    public String getEventDescription() {
        return EventDescription;
    }

    public String getEventDuration() {
        return EventDuration;
    }

    public String getEventUtil() {
        return EventUtil;
    }

    public String getEventRRule() {
        return EventRRule;
    }

    public String getEventRemind() {
        return EventRemind;
    }

    public String getEventCreatedAt() {
        return EventCreatedAt;
    }

    public String getEventUpdatedAt() {
        return EventUpdatedAt;
    }

    public String getEventUserName() {
        return EventUserName;
    }

    public int getEventIsDeleted() {
        return EventIsDeleted;
    }
}
