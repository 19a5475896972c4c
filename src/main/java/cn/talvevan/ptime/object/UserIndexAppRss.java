/*
 * Holds one app entry together with its list of AppRssData items and a position into that list.
 * The position can be set freely, but setAppRssDatas pulls it back to 0 when the new list is too
 * short for it. getRssData reads the list directly, so a position should be checked with
 * checkHasRssData first.
 */
package cn.talvevan.ptime.object;

import java.util.ArrayList;

public class UserIndexAppRss {
    /**
     * These fields have package access rather than private, so classes in the same package can
     * read and write them without going through the getters and setters.
     */
    int                         AppRssId;
    int                         AppId;
    int                         AppTemplate;
    String                      AppName;
    String                      AppIcon;
    String                      AppColor;
    String                      AppUrl;
    String                      AppDataUrl;
    ArrayList<AppRssData>       AppRssDatas;
    int                         CurrentShowPos;


    // Constructor
    public UserIndexAppRss(int appRssId, int appId, int appTemplate, String appName, String appIcon, String appColor, String appUrl, String appDataUrl, ArrayList<AppRssData> appRssDatas, int currentShowPos) {
        AppRssId            = appRssId;
        AppId               = appId;
        AppTemplate         = appTemplate;
        AppName             = appName;
        AppIcon             = appIcon;
        AppColor            = appColor;
        AppUrl              = appUrl;
        AppDataUrl          = appDataUrl;
        AppRssDatas         = appRssDatas;
        CurrentShowPos      = currentShowPos;
    }

    // get value
    public int getAppRssId() {
        return AppRssId;
    }

    public int getAppId() {
        return AppId;
    }

    public int getAppTemplate() {
        return AppTemplate;
    }

    public String getAppName() {
        return AppName;
    }

    public String getAppIcon() {
        return AppIcon;
    }

    public String getAppColor() {
        return AppColor;
    }

    public String getAppUrl() {
        return AppUrl;
    }

    public String getAppDataUrl() {
        return AppDataUrl;
    }

    public ArrayList<AppRssData> getAppRssDatas() {
        return AppRssDatas;
    }

    public int getCurrentShowPos() {
        return CurrentShowPos;
    }

    // set value
    public void setCurrentShowPos(int currentShowPos) {
        // There is no bound check here: a position past the end is stored as given and is only
        // reset by the next setAppRssDatas call.
        CurrentShowPos  = currentShowPos;
    }

    /**
     * Replaces the list. A CurrentShowPos past the new list's end goes back to the first entry.
     * Check with checkHasRssData before calling getRssData.
     */
    public void setAppRssDatas(ArrayList<AppRssData> appRssDatas) {
        AppRssDatas     = appRssDatas;
        // For example, with CurrentShowPos 4 and a new list of 3 items, 4 >= 3 resets it to 0, and
        // with an empty list any position becomes 0. A null list throws NullPointerException here,
        // after the field has already been replaced.
        if (CurrentShowPos >= appRssDatas.size()) CurrentShowPos = 0;
    }

    // check
    public boolean checkHasRssData(int pos) {
        return AppRssDatas.size() > pos;
    }

    // get data
    public AppRssData getRssData(int pos) {
        return AppRssDatas.get(pos);
    }
}
