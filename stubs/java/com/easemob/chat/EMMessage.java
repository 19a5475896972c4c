// Stand-in for the Easemob chat SDK's EMMessage: one chat message, sent to a group (its receipt) by the logged-in user.
package com.easemob.chat;

import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VOICE, LOCATION, VIDEO }
    public enum ChatType { Chat, GroupChat }

    private final Type type;
    private final String msgId = UUID.randomUUID().toString();
    private final long msgTime = System.currentTimeMillis();
    String from;
    private String to;
    private ChatType chatType = ChatType.Chat;
    private MessageBody body;

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    /** The group (or user) the message goes to. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The sender's user name. */
    public String getUserName() {
        return from;
    }
}
