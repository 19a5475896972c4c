// Stand-in for the Easemob chat SDK's EMGroupManager: the groups of this process (those that have a conversation).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public List<EMGroup> getGroupsFromServer() throws EaseMobException {
        EMChatManager chatManager = EMChatManager.getInstance();
        if (chatManager.getCurrentUser() == null) {
            throw new EaseMobException("未登录");
        }
        List<EMGroup> groups = new ArrayList<EMGroup>();
        for (String id : chatManager.conversationIds()) {
            groups.add(new EMGroup(id));
        }
        return groups;
    }
}
