/*
 * Holds one reminder event as a read-only triple: an id, a remind time kept as an unparsed string,
 * and a summary, all set in the constructor.
 */
package cn.talvevan.ptime.object;

public class RemindEventItem {
    private int             EventId;
    private String          EventRemindTime;
    private String          EventSummary;

    // Constructor
    public RemindEventItem(int eventId, String eventRemindTime, String eventSummary) {
        EventId         = eventId;
        EventRemindTime = eventRemindTime;
        EventSummary    = eventSummary;
    }

    // get value
    public int getEventId() {
        return EventId;
    }

    public String getEventRemindTime() {
        return EventRemindTime;
    }

    public String getEventSummary() {
        return EventSummary;
    }
}
