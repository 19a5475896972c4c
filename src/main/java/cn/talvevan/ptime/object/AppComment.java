/*
 * Holds one comment on an app, with a star count, a star flag, a deleted flag and an own flag, all
 * stored as ints. Unlike the other holders, its star and delete state can change after
 * construction through a few mutators. Those mutators keep the count from going below zero.
 */
package cn.talvevan.ptime.object;

public class AppComment {

    private int CommentId;
    private String CommentContent;
    private int CommentStarCount;
    private String CommentCreateAt;
    /**
     * Deleted, own and stared are int flags; the mutators below write only 0 or 1 to the flags
     * they touch.
     */
    private int CommentIsDeleted;
    private String CommentUserName;
    private String CommentUserIcon;
    private int CommentIsOwn;
    private String CommentRepliedUserName;
    private int CommentIsStared;

    public AppComment(int commentId, String commentContent, int commentStarCount, String commentCreateAt, int commentIsDeleted, String commentUserName, String commentUserIcon, int commentIsOwn, String commentRepliedUserName, int commentIsStared) {
        CommentId = commentId;
        CommentContent = commentContent;
        CommentStarCount = commentStarCount;
        CommentCreateAt = commentCreateAt;
        CommentIsDeleted = commentIsDeleted;
        CommentUserName = commentUserName;
        CommentUserIcon = commentUserIcon;
        CommentIsOwn = commentIsOwn;
        CommentRepliedUserName = commentRepliedUserName;
        CommentIsStared = commentIsStared;
    }

    public int getCommentId() {
        return CommentId;
    }

    public String getCommentContent() {
        return CommentContent;
    }

    public int getCommentStarCount() {
        return CommentStarCount;
    }

    public String getCommentCreateAt() {
        return CommentCreateAt;
    }

    public int getCommentIsDeleted() {
        return CommentIsDeleted;
    }

    public String getCommentUserName() {
        return CommentUserName;
    }

    public String getCommentUserIcon() {
        return CommentUserIcon;
    }

    public int getCommentIsOwn() {
        return CommentIsOwn;
    }

    public String getCommentRepliedUserName() {
        return CommentRepliedUserName;
    }

    public int getCommentIsStared() {
        return CommentIsStared;
    }

    /**
     * Changes only the count and leaves CommentIsStared untouched.
     */
    public void addCommentStarCount(){
        CommentStarCount++;
    }

    /**
     * Floors at zero: a count of 0 stays 0, and a count of 3 becomes 2.
     */
    public void decCommentStartCount(){
        if(CommentStarCount>0)
            CommentStarCount--;
    }

    /**
     * Sets the flag to 1 and adds one, so a count of 4 becomes 5. The count changes on every call,
     * whatever the flag held before.
     */
    public void starComment(){
        CommentIsStared = 1;
        CommentStarCount++;
    }

    /**
     * Always clears the flag but lowers the count only while it is positive; with a count of 0 the
     * count stays 0 and the flag becomes 0.
     */
    public void unStarComment(){
        CommentIsStared = 0;
        if(CommentStarCount>0)
            CommentStarCount--;
    }

    /**
     * Only sets the flag; the content, name and count all remain readable.
     */
    public void deleteComment(){
        CommentIsDeleted = 1;
    }
}
