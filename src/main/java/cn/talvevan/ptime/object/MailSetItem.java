/*
 * Holds one letter within a set: its id, content, time, viewed flag, sender flag, the mailed
 * user's id, and the id, name and icon of its set. The constructor sets each field, and there are
 * no setters.
 */
package cn.talvevan.ptime.object;

public class MailSetItem {

    private int ItemId;
    private String ItemContent;
    private String ItemCreatedAt;
    /**
     * An int flag set only by the constructor; nothing here marks an item as viewed later.
     */
    private int ItemIsViewed;
    /**
     * The set id is a String, while ItemId and ItemMailedUserId are ints.
     */
    private String ItemSetId;
    private int ItemMailedUserId;
    private int ItemIsMailer;//这一条信件是不是自己发来的
    /**
     * The set's name and icon are repeated on each item, so items from the same set carry the same
     * values.
     */
    private String ItemSetName;
    private String ItemSetIcon;


    public MailSetItem(int itemId, String itemContent, String itemCreatedAt, int itemIsViewed, String itemSetId, int itemMailedUserId, int itemIsMailer, String itemSetName, String itemSetIcon) {
        ItemId = itemId;
        ItemContent = itemContent;
        ItemCreatedAt = itemCreatedAt;
        ItemIsViewed = itemIsViewed;
        ItemSetId = itemSetId;
        ItemMailedUserId = itemMailedUserId;
        ItemIsMailer = itemIsMailer;
        ItemSetName = itemSetName;
        ItemSetIcon = itemSetIcon;
    }

    public int getItemId() {
        return ItemId;
    }

    public String getItemContent() {
        return ItemContent;
    }

    public String getItemCreatedAt() {
        return ItemCreatedAt;
    }

    public int getItemIsViewed() {
        return ItemIsViewed;
    }

    public String getItemSetId() {
        return ItemSetId;
    }

    public int getItemMailedUserId() {
        return ItemMailedUserId;
    }

    public int getItemIsMailer() {
        return ItemIsMailer;
    }

    public String getItemSetName() {
        return ItemSetName;
    }

    public String getItemSetIcon() {
        return ItemSetIcon;
    }
}
