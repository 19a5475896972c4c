// Stand-in for the Easemob chat SDK's EMGroup: a chat group the user is in.
package com.easemob.chat;

public class EMGroup {

    EMGroup(String groupId) {
    }
}
