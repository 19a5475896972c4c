/*
 * Holds one message as a plain data record. It keeps ids linking it to an asset and an inform,
 * plus title, content, sender name and icon, send and reply counts, send and close times as
 * unparsed strings, a closed flag, reply-option text and items, a reply token and three int flags.
 * Everything comes in through the constructor. Afterwards only the reply-option text and the
 * replied count can change, through their two setters. The class computes nothing itself, so any
 * agreement between the counts and the option items is up to callers.
 */
package cn.talvevan.ptime.object;

import java.util.ArrayList;

public class Message {
    private int                         MessageId;
    private int                         MessageAssetId;
    private int                         MessageInformId;
    private String                      MessageTitle;
    private String                      MessageContent;
    private String                      MessageSender;
    private String                      MessageSenderIcon;
    private int                         MessageSendCount;
    private int                         MessageRepliedCount;
    private String                      MessageSendTime;
    private boolean                     MessageIsClosed;
    private String                      MessageCloseTime;
    private String                      MessageReplyOptContent;
    private String                      MessageSpecial;
    /**
     * The constructor stores this list by reference and the getter returns that same list, so the
     * caller and this message share one list, and edits made through either side are seen by both.
     */
    private ArrayList<ReplyOptItem>     MessageReplyOptItems;
    private String                      MessageReplyToken;
    /**
     * MessageCouldReply, MessageIsOwn and MessageIsUrgent are ints rather than booleans, and this
     * class passes the numbers through without interpreting them.
     */
    private int                         MessageCouldReply;
    private int                         MessageIsOwn;
    private int                         MessageIsUrgent;

    // constructor
    public Message(int messageId,                               int messageAssetId,                 int messageInformId,            String messageTitle,
                   String messageContent,                       String messageSender,               String messageSenderIcon,       int messageSendCount,
                   int messageRepliedCount,                     String messageSendTime,             boolean messageIsClosed,        String messageCloseTime,
                   String messageReplyOptContent,               String messageSpecial,              ArrayList<ReplyOptItem> messageReplyOptItems,
                   String  messageReplyToken,                   int messageCouldReply,              int messageIsOwn,               int messageIsUrgent) {
        // No argument is checked or converted; each parameter lands in its field as given,
        // including nulls for the strings and the list.
        MessageId                       = messageId;
        MessageAssetId                  = messageAssetId;
        MessageInformId                 = messageInformId;
        MessageTitle                    = messageTitle;
        MessageContent                  = messageContent;
        MessageSender                   = messageSender;
        MessageSenderIcon               = messageSenderIcon;
        MessageSendCount                = messageSendCount;
        MessageRepliedCount             = messageRepliedCount;
        MessageSendTime                 = messageSendTime;
        MessageIsClosed                 = messageIsClosed;
        MessageCloseTime                = messageCloseTime;
        MessageReplyOptContent          = messageReplyOptContent;
        MessageSpecial                  = messageSpecial;
        MessageReplyOptItems            = messageReplyOptItems;
        MessageReplyToken               = messageReplyToken;
        MessageCouldReply               = messageCouldReply;
        MessageIsOwn                    = messageIsOwn;
        MessageIsUrgent                 = messageIsUrgent;
    }



    // get value
    public int getMessageId() {
        return MessageId;
    }

    public int getMessageAssetId() {
        return MessageAssetId;
    }

    public int getMessageInformId() {
        return MessageInformId;
    }

    public String getMessageTitle() {
        return MessageTitle;
    }

    public String getMessageContent() {
        return MessageContent;
    }

    public String getMessageSender() {
        return MessageSender;
    }

    public String getMessageSenderIcon() {
        return MessageSenderIcon;
    }

    public int getMessageSendCount() {
        return MessageSendCount;
    }

    public int getMessageRepliedCount() {
        return MessageRepliedCount;
    }

    public String getMessageSendTime() {
        return MessageSendTime;
    }

    public boolean getMessageIsClosed() {
        // Returns the stored closed flag only; MessageCloseTime is kept separately and is neither
        // derived from this flag nor checked against it.
        return MessageIsClosed;
    }

    public String getMessageCloseTime() {
        return MessageCloseTime;
    }

    public String getMessageReplyOptContent() {
        return MessageReplyOptContent;
    }

    public String getMessageSpecial() {
        return MessageSpecial;
    }

    public ArrayList<ReplyOptItem> getMessageReplyOptItems() {
        return MessageReplyOptItems;
    }

    public String getMessageReplyToken() {
        return MessageReplyToken;
    }

    // change value
    public void setMessageReplyOptContent(String replyOptContent) {
        // Replaces the reply-option text only; MessageReplyOptItems is left as it was, so the two
        // are not kept in step by this class.
        MessageReplyOptContent = replyOptContent;
    }

    public void setMessageRepliedCount(int repliedCount) {
        // Overwrites the replied count rather than adding to it, so to record one more reply a
        // caller must pass the old count plus one, for example passing 5 when it was 4. No check
        // keeps it at or below MessageSendCount.
        MessageRepliedCount = repliedCount;
    }

    public int getMessageCouldReply() {
        return MessageCouldReply;
    }

    public int getMessageIsOwn() {
        return MessageIsOwn;
    }

    public int getMessageIsUrgent() {
        return MessageIsUrgent;
    }
}
