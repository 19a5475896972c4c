/*
 * Holds one saved item: an int id plus title, description, link, image link and creation time as
 * strings. The constructor sets each field, and there are no setters, so an edit means building a
 * new object.
 */
package cn.talvevan.ptime.object;

public class CollectItem {
    private int CollectId;
    private String CollectTitle;
    private String CollectDescription;
    /**
     * The target link and the image link are independent strings; neither is checked as a URL
     * here.
     */
    private String CollectUrl;
    private String CollectImgUrl;
    /**
     * The creation time is an unparsed string.
     */
    private String CollectCreateAt;

    public CollectItem(int collectId, String collectTitle, String collectDescription, String collectUrl, String collectImgUrl, String collectCreateAt) {
        CollectId = collectId;
        CollectTitle = collectTitle;
        CollectDescription = collectDescription;
        CollectUrl = collectUrl;
        CollectImgUrl = collectImgUrl;
        CollectCreateAt = collectCreateAt;
    }

    public int getCollectId() {
        return CollectId;
    }

    public String getCollectTitle() {
        return CollectTitle;
    }

    public String getCollectDescription() {
        return CollectDescription;
    }

    public String getCollectUrl() {
        return CollectUrl;
    }

    public String getCollectImgUrl() {
        return CollectImgUrl;
    }

    public String getCollectCreateAt() {
        return CollectCreateAt;
    }
}
