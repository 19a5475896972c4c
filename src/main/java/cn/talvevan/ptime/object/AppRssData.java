/*
 * Holds one subscription entry: an id, title, picture and URL.
 */
package cn.talvevan.ptime.object;

public class AppRssData {
    /**
     * These fields have no access modifier, so any class in this package can read or write them
     * directly, not only through the getters.
     */
    int SubId;
    String Title;
    String Pic;
    String Url;

    public AppRssData(int subId, String title, String pic, String url) {
        SubId = subId;
        Title = title;
        Pic = pic;
        Url = url;
    }

    public int getSubId() {
        return SubId;
    }

    public String getTitle() {
        return Title;
    }

    public String getPic() {
        return Pic;
    }

    public String getUrl() {
        return Url;
    }
}
