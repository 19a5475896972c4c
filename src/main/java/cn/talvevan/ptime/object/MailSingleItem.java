/*
 * Holds one mail entry as a read-only value. It has an id, the content text, a creation time kept
 * as an unparsed string, and an id, name and icon for two users: the one under ItemUser and the
 * one under ItemMailedUser. All nine fields are set once in the constructor and are only read back
 * through getters, since no field has a setter.
 */
package cn.talvevan.ptime.object;

public class MailSingleItem {
    private int     ItemId;
    private String  ItemContent;
    private String  ItemCreatedAt;
    private int     ItemUserId;
    private String  ItemUserName;
    private String  ItemUserIcon;
    private int     ItemMailedUserId;
    private String  ItemMailedUserName;
    private String  ItemMailedUserIcon;

    // constructor
    public MailSingleItem(int itemId, String itemContent, String itemCreatedAt, int itemUserId, String itemUserName, String itemUserIcon, int itemMailedUserId, String itemMailedUserName, String itemMailedUserIcon) {
        // Each argument is stored as given, with no null or range check, so a null string comes
        // back unchanged from its getter.
        ItemId                  = itemId;
        ItemContent             = itemContent;
        ItemCreatedAt           = itemCreatedAt;
        ItemUserId              = itemUserId;
        ItemUserName            = itemUserName;
        ItemUserIcon            = itemUserIcon;
        ItemMailedUserId        = itemMailedUserId;
        ItemMailedUserName      = itemMailedUserName;
        ItemMailedUserIcon      = itemMailedUserIcon;
    }

    // get value
    public int getItemId() {
        return ItemId;
    }

    public String getItemContent() {
        return ItemContent;
    }

    public String getItemCreatedAt() {
        return ItemCreatedAt;
    }

    public int getItemUserId() {
        return ItemUserId;
    }

    public String getItemUserName() {
        return ItemUserName;
    }

    public String getItemUserIcon() {
        return ItemUserIcon;
    }

    public int getItemMailedUserId() {
        return ItemMailedUserId;
    }

    public String getItemMailedUserName() {
        return ItemMailedUserName;
    }

    public String getItemMailedUserIcon() {
        return ItemMailedUserIcon;
    }
}
