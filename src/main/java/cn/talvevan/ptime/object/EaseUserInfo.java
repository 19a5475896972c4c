/*
 * Holds a chat user's id, nickname and avatar, all strings, set once by the constructor.
 */
package cn.talvevan.ptime.object;

public class EaseUserInfo {
    private String EaseMobId;
    private String EaseMobNick;
    private String EaseMobAvatar;

    public EaseUserInfo(String easeMobId, String easeMobNick, String easeMobAvatar) {
        EaseMobId = easeMobId;
        EaseMobNick = easeMobNick;
        EaseMobAvatar = easeMobAvatar;
    }

    public String getEaseMobId() {
        return EaseMobId;
    }

    public String getEaseMobNick() {
        return EaseMobNick;
    }

    public String getEaseMobAvatar() {
        return EaseMobAvatar;
    }
}
