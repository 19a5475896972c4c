/*
 * Holds one app entry: its id, text fields, icon, URL and three int flags. Of the three flags,
 * only the inform flag and the deleted flag can be changed after construction, through the two
 * change methods.
 */
package cn.talvevan.ptime.object;

public class AppItem {

    private int AppId;
    private String AppName;
    private String AppDescription;
    private String AppIntroduction;

    private String AppIcon;
    private String AppUrl;
    private int AppIsInform;
    private int AppIsDeleted;
    /**
     * Set only by the constructor; no method changes it.
     */
    private int AppNeedVerified;

    public AppItem(int appId, String appName, String appDescription, String appIntroduction, String appIcon, String appUrl, int appIsInform, int appIsDeleted, int appNeedVerified) {
        AppId = appId;
        AppName = appName;
        AppDescription = appDescription;
        AppIntroduction = appIntroduction;
        AppIcon = appIcon;
        AppUrl = appUrl;
        AppIsInform = appIsInform;
        AppIsDeleted = appIsDeleted;
        AppNeedVerified = appNeedVerified;
    }

    public int getAppId() {
        return AppId;
    }

    public String getAppName() {
        return AppName;
    }

    public String getAppDescription() {
        return AppDescription;
    }

    public String getAppIntroduction() {
        return AppIntroduction;
    }

    public String getAppIcon() {
        return AppIcon;
    }

    public String getAppUrl() {
        return AppUrl;
    }

    public int getAppIsInform() {
        return AppIsInform;
    }

    public int getAppIsDeleted() {
        return AppIsDeleted;
    }

    public int getAppNeedVerified(){
        return AppNeedVerified;
    }

    /**
     * Stores the given int as it is, with no range check, so any value, not just 0 or 1, ends up
     * in the field.
     */
    public void changeIsInform(int toMode){
        AppIsInform = toMode;
        return;
    }

    /**
     * Like changeIsInform, stores any int unchecked; it only sets a field and removes nothing.
     */
    public void changeIsDeleted(int toMode){
        AppIsDeleted = toMode;
        return;
    }
}
