/*
 * Holds an activity the user has joined. It has the same fields as ActivityItem plus
 * ActivityAttendTime, but it is a separate class with no shared parent, so code written for one
 * does not accept the other. The constructor sets each field, and there are no setters.
 */
package cn.talvevan.ptime.object;

public class ActivityMyItem {

    private int ActivityId;
    private String ActivityTitle;
    private String ActivityImg;
    private String ActivitySummary;
    private String ActivityStartTime;
    private String ActivityEndTime;
    private String ActivityPlace;
    private String ActivityOrganizer;
    private String ActivityCover;
    /**
     * Attend time is kept as an unparsed string, like the start and end times.
     */
    private String ActivityAttendTime;
    private int ActivityIsLike;

    /**
     * The parameters share the field names, so each assignment below needs "this." to reach the
     * field. Without it, the parameter would be assigned to itself and the field would keep its
     * default. Note that the attend time comes just before the int like flag.
     */
    public ActivityMyItem(int ActivityId, String ActivityTitle, String ActivityImg, String ActivitySummary, String ActivityStartTime, String ActivityEndTime, String ActivityPlace, String ActivityOrganizer, String ActivityCover, String ActivityAttendTime,int ActivityIsLike) {
        this.ActivityId = ActivityId;
        this.ActivityTitle = ActivityTitle;
        this.ActivityImg = ActivityImg;
        this.ActivitySummary = ActivitySummary;
        this.ActivityStartTime = ActivityStartTime;
        this.ActivityEndTime = ActivityEndTime;
        this.ActivityPlace = ActivityPlace;
        this.ActivityOrganizer = ActivityOrganizer;
        this.ActivityCover = ActivityCover;
        this.ActivityAttendTime = ActivityAttendTime;
        this.ActivityIsLike = ActivityIsLike;
    }

    public int getActivityId() {
        return ActivityId;
    }

    public String getActivityTitle() {
        return ActivityTitle;
    }

    public String getActivityImg() {
        return ActivityImg;
    }

    public String getActivitySummary() {
        return ActivitySummary;
    }

    public String getActivityStartTime() {
        return ActivityStartTime;
    }

    public String getActivityEndTime() {
        return ActivityEndTime;
    }

    public String getActivityPlace() {
        return ActivityPlace;
    }

    public String getActivityOrganizer() {
        return ActivityOrganizer;
    }

    public String getActivityCover() {
        return ActivityCover;
    }
    /**
     * The only member not found in ActivityItem.
     */
    public String getActivityAttendTime(){return ActivityAttendTime;}
    public int getActivityIsLike() {
        return ActivityIsLike;
    }
}
