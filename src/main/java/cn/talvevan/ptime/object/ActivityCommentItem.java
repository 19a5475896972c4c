/*
 * Holds one comment on an activity. The constructor sets every field, and there are no setters, so
 * values change only by building a new object. Each item can carry a list of items of its own
 * type, which lets comments nest under a root and a father comment.
 */
package cn.talvevan.ptime.object;

import java.util.ArrayList;

public class ActivityCommentItem {
    private int CommentId;
    private int RootId;
    private int ActivityId;
    /**
     * FatherId and FatherName are stored independently; nothing here checks that they describe the
     * same comment.
     */
    private int FatherId;
    private String FatherName;
    private int CreatedBy;
    private String Content;
    private String UserName;
    private String Icon;
    private String CreatedAt;
    /**
     * Child comments of the same type; the constructor keeps the caller's list reference, so later
     * edits to that list show through the getter.
     */
    private ArrayList<ActivityCommentItem> ActivityCommentItems;

    public ActivityCommentItem(int commentId, int rootId, int activityId, int fatherId, String fatherName, int createdBy, String content, String userName, String icon, String createdAt, ArrayList<ActivityCommentItem> activityCommentItems) {
        CommentId = commentId;
        RootId = rootId;
        ActivityId = activityId;
        FatherId = fatherId;
        FatherName = fatherName;
        CreatedBy = createdBy;
        Content = content;
        UserName = userName;
        Icon = icon;
        CreatedAt = createdAt;
        ActivityCommentItems = activityCommentItems;
    }

    public int getCommentId() {
        return CommentId;
    }

    public int getRootId() {
        return RootId;
    }

    public int getActivityId() {
        return ActivityId;
    }

    public int getFatherId() {
        return FatherId;
    }

    public String getFatherName() {
        return FatherName;
    }

    public int getCreatedBy() {
        return CreatedBy;
    }

    public String getContent() {
        return Content;
    }

    public String getUserName() {
        return UserName;
    }

    public String getIcon() {
        return Icon;
    }

    public String getCreatedAt() {
        return CreatedAt;
    }

    /**
     * The getter's name differs from the field it returns, ActivityCommentItems.
     */
    public ArrayList<ActivityCommentItem> getActivityCommentChildrenItems() {
        return ActivityCommentItems;
    }
}
