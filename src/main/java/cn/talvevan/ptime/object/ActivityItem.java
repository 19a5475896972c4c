/*
 * Holds one activity as a list entry: an int id, descriptive strings, and an int like flag. The
 * constructor sets each field, and there are no setters. Nothing here parses or validates the
 * strings.
 */
package cn.talvevan.ptime.object;

public class ActivityItem {

    private int ActivityId;
    private String ActivityTitle;
    /**
     * ActivityImg and ActivityCover are two separate strings; neither is derived from the other.
     */
    private String ActivityImg;
    private String ActivitySummary;
    /**
     * Start and end times stay raw strings; any ordering or format check is left to the code that
     * reads them.
     */
    private String ActivityStartTime;
    private String ActivityEndTime;
    private String ActivityPlace;
    private String ActivityOrganizer;
    private String ActivityCover;
    /**
     * The like state is an int, not a boolean; this class attaches no meaning to particular
     * values.
     */
    private int ActivityIsLike;

    public ActivityItem(int activityId, String activityTitle, String activityImg, String activitySummary, String activityStartTime, String activityEndTime, String activityPlace, String activityOrganizer, String activityCover, int activityIsLike) {
        ActivityId = activityId;
        ActivityTitle = activityTitle;
        ActivityImg = activityImg;
        ActivitySummary = activitySummary;
        ActivityStartTime = activityStartTime;
        ActivityEndTime = activityEndTime;
        ActivityPlace = activityPlace;
        ActivityOrganizer = activityOrganizer;
        ActivityCover = activityCover;
        ActivityIsLike = activityIsLike;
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

    public int getActivityIsLike() {
        return ActivityIsLike;
    }
}
