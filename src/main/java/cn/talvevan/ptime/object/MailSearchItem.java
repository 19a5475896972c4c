/*
 * Holds one user from a mail search result as a name, an icon string and a description, which are
 * set once in the constructor and only read through getters.
 */
package cn.talvevan.ptime.object;

/**
 * 信件搜索结果中的一个用户
 */
public class MailSearchItem {

    private String ItemName;
    private String ItemIcon;
    private String ItemDesc;

    public MailSearchItem(String itemName, String itemIcon, String itemDesc) {
        ItemName = itemName;
        ItemIcon = itemIcon;
        ItemDesc = itemDesc;
    }

    public String getItemName() {
        return ItemName;
    }

    public String getItemIcon() {
        return ItemIcon;
    }

    public String getItemDesc() {
        return ItemDesc;
    }
}
