/*
 * Holds one recommended entry: an int id plus title, image, URL and creation time as strings. The
 * constructor sets each field, and there are no setters.
 */
package cn.talvevan.ptime.object;

public class AppRecommendItem {

    private int ItemId;
    private String ItemTitle;
    private String ItemImg;
    private String ItemUrl;
    /**
     * The creation time is kept as an unparsed string.
     */
    private String ItemCreatedAt;

    public AppRecommendItem(int itemId, String itemTitle, String itemImg, String itemUrl, String itemCreatedAt) {
        ItemId = itemId;
        ItemTitle = itemTitle;
        ItemImg = itemImg;
        ItemUrl = itemUrl;
        ItemCreatedAt = itemCreatedAt;
    }

    public int getItemId() {
        return ItemId;
    }

    public String getItemTitle() {
        return ItemTitle;
    }

    public String getItemImg() {
        return ItemImg;
    }

    public String getItemUrl() {
        return ItemUrl;
    }

    public String getItemCreatedAt() {
        return ItemCreatedAt;
    }
}
