/*
 * Holds one schedule entry: an id, a name, start and end times, a period and period end, a type
 * and a notify type. Every value except the id is an unparsed string, and all of them are fixed in
 * the constructor, with getters only.
 */
package cn.talvevan.ptime.object;

public class MyScheduleItem {
    private int         MyScheduleId;
    private String      ScheduleName;
    private String      ScheduleStartTime;
    private String      ScheduleEndTime;
    private String      SchedulePeriod;
    private String      SchedulePeriodEnd;
    private String      ScheduleType;
    private String      ScheduleNotifyType;

    // Constructor
    public MyScheduleItem(int myScheduleId, String scheduleName, String scheduleStartTime, String scheduleEndTime, String schedulePeriod, String schedulePeriodEnd, String scheduleType, String scheduleNotifyType) {
        // No parsing or ordering check is done, so an end time earlier than the start time, or a
        // period end before the start, is stored as given.
        MyScheduleId        = myScheduleId;
        ScheduleName        = scheduleName;
        ScheduleStartTime   = scheduleStartTime;
        ScheduleEndTime     = scheduleEndTime;
        SchedulePeriod      = schedulePeriod;
        SchedulePeriodEnd   = schedulePeriodEnd;
        ScheduleType        = scheduleType;
        ScheduleNotifyType  = scheduleNotifyType;
    }

    // get value
    public int getMyScheduleId() {
        return MyScheduleId;
    }

    public String getScheduleName() {
        return ScheduleName;
    }

    public String getScheduleStartTime() {
        return ScheduleStartTime;
    }

    public String getScheduleEndTime() {
        return ScheduleEndTime;
    }

    public String getSchedulePeriod() {
        return SchedulePeriod;
    }

    public String getSchedulePeriodEnd() {
        return SchedulePeriodEnd;
    }

    public String getScheduleType() {
        return ScheduleType;
    }

    public String getScheduleNotifyType() {
        return ScheduleNotifyType;
    }

}
