/*
 * Holds a summary entry for one message asset: its id, the id and title of a linked inform, the
 * last time as an unparsed string, a name, an icon and an unreplied count. Only the count can
 * change after construction, and only by being reset to zero.
 */
package cn.talvevan.ptime.object;

public class MessageAsset {
    private int             AssetId;
    private int             AssetInformId;
    private String          AssetInformTitle;
    private String          AssetLastTime;
    private String          AssetName;
    private String          AssetIcon;
    private int             AssetUnrepliedCount;

    // Constructor
    public MessageAsset(int assetId, int assetInformId, String assetInformTitle, String assetLastTime, String assetName, String assetIcon, int assetUnrepliedCount) {
        AssetId                 = assetId;
        AssetInformId           = assetInformId;
        AssetInformTitle        = assetInformTitle;
        AssetLastTime           = assetLastTime;
        AssetName               = assetName;
        AssetIcon               = assetIcon;
        AssetUnrepliedCount     = assetUnrepliedCount;
    }

    // get value
    public int getAssetId() {
        return AssetId;
    }

    public int getAssetInformId() {
        return AssetInformId;
    }

    public String getAssetInformTitle() {
        return AssetInformTitle;
    }

    public String getAssetLastTime() {
        return AssetLastTime;
    }

    public String getAssetName() {
        return AssetName;
    }

    public String getAssetIcon() {
        return AssetIcon;
    }

    public int getAssetUnrepliedCount() {
        return AssetUnrepliedCount;
    }

    /**
     * Sets the unreplied count straight to zero rather than lowering it step by step, so a count
     * of 3 becomes 0 in one call; no other field changes.
     */
    public void setUnrepliedCountZero() {
        AssetUnrepliedCount = 0;
    }
}
