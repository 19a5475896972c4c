/*
 * Holds one option: an id, its text, and two int flags, all set by the constructor.
 */
package cn.talvevan.ptime.object;

public class InitOptItem {
    private int Id;
    private String Content;
    private int IsExpected;
    private int IsDefault;

    public InitOptItem(int id, String content, int isExpected, int isDefault) {
        Id = id;
        Content = content;
        IsExpected = isExpected;
        IsDefault = isDefault;
    }

    public int getId() {
        return Id;
    }

    public String getContent() {
        return Content;
    }

    public int getIsExpected() {
        return IsExpected;
    }

    public int getIsDefault() {
        return IsDefault;
    }
}
