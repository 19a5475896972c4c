// Stand-in for the Easemob chat SDK's EMChatManager: in-process login, conversations and message delivery to listeners.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();

    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<EMEventListener>();
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    // Listeners hear of new messages on a worker thread, as with the real service.
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "chat-delivery");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Any name and password log in at once, with listeners and callback run on the calling thread
     * before this returns, whereas the Easemob SDK checks the login with its server and can report
     * an error.
     */
    public void login(String userName, String password, EMCallBack callBack) {
        currentUser = userName;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        callBack.onSuccess();
    }

    public void logout(EMCallBack callBack) {
        currentUser = null;
        callBack.onSuccess();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void registerEventListener(EMEventListener listener) {
        eventListeners.add(listener);
    }

    public void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    public synchronized EMConversation getConversation(String id) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation();
            conversations.put(id, conversation);
        }
        return conversation;
    }

    synchronized List<String> conversationIds() {
        return new ArrayList<String>(conversations.keySet());
    }

    /**
     * Stores the message in its receipt's conversation and reports it sent; the listeners of the user logged in then
     * hear of it as a new message unless that user sent it.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callBack) {
        if (currentUser == null) {
            callBack.onError(-1, "未登录");
            return;
        }
        message.from = currentUser;
        getConversation(message.getTo()).addMessage(message);
        // Messages reach only listeners in this process, whereas the SDK sends them through its
        // server to other users.
        delivery.execute(() -> {
            callBack.onSuccess();
            if (!message.from.equals(currentUser)) {
                EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message);
                for (EMEventListener listener : eventListeners) {
                    listener.onEvent(event);
                }
            }
        });
    }
}
