/*
 * Holds one attendee's id, icon and name. The constructor sets each field, read-only afterwards.
 */
package cn.talvevan.ptime.object;

public class AttendeeInfo {

    private int AttendeeId;
    private String AttendeeIcon;
    private String AttendeeName;

    public AttendeeInfo(int attendeeId, String attendeeIcon, String attendeeName) {
        AttendeeId = attendeeId;
        AttendeeIcon = attendeeIcon;
        AttendeeName = attendeeName;
    }

    public int getAttendeeId() {
        return AttendeeId;
    }

    public String getAttendeeIcon() {
        return AttendeeIcon;
    }

    public String getAttendeeName() {
        return AttendeeName;
    }

}
