/*
 * Holds the id, user name and icon for one chat user entry, all strings.
 */
package cn.talvevan.ptime.object;

public class InsertEaseItem {
    private String EaseId;
    private String UserName;
    private String UserIcon;

    public InsertEaseItem(String easeId, String userName, String userIcon) {
        EaseId = easeId;
        UserName = userName;
        UserIcon = userIcon;
    }

    public String getEaseId() {
        return EaseId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserIcon() {
        return UserIcon;
    }
}
