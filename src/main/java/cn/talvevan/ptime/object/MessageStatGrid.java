/*
 * Holds one user's row in a reply statistic for a message: the user's id, name, icon and phone,
 * the reply time as an unparsed string, an attached message, and the id, name and icon of a reply
 * method. It is read-only after construction, and MessageStatList groups these rows under one
 * reply option.
 */
package cn.talvevan.ptime.object;

public class  MessageStatGrid {
    private int     UserId;
    private String  UserName;
    private String  UserIcon;
    private String  UserPhone;
    private String  ReplyTime;
    private String  AttachedMsg;
    private int     ReplyMethodId;
    private String  ReplyMethodName;
    private String  ReplyMethodIcon;

    // Constructor
    public MessageStatGrid(int userId, String userName, String userIcon, String userPhone, String replyTime, String attachedMsg, int replyMethodId, String replyMethodName, String replyMethodIcon) {
        // Values are stored exactly as passed; the class does not check that ReplyMethodId agrees
        // with ReplyMethodName or ReplyMethodIcon.
        UserId              = userId;
        UserName            = userName;
        UserIcon            = userIcon;
        UserPhone           = userPhone;
        ReplyTime           = replyTime;
        AttachedMsg         = attachedMsg;
        ReplyMethodId       = replyMethodId;
        ReplyMethodName     = replyMethodName;
        ReplyMethodIcon     = replyMethodIcon;
    }

    // get value
    public int getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserIcon() {
        return UserIcon;
    }

    public String getUserPhone() {
        return UserPhone;
    }

    public String getReplyTime() {
        return ReplyTime;
    }

    public String getAttachedMsg() {
        return AttachedMsg;
    }

    public int getReplyMethodId() {
        return ReplyMethodId;
    }

    public String getReplyMethodName() {
        return ReplyMethodName;
    }

    public String getReplyMethodIcon() {
        return ReplyMethodIcon;
    }
}
