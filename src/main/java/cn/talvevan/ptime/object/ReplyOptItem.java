/*
 * Holds one reply option of a message: its own id, the id of the message it belongs to, content
 * text, an int expected flag, a replied count and a page URL string. All fields are read-only
 * after construction.
 */
package cn.talvevan.ptime.object;

public class ReplyOptItem {
    private int    ReplyId;
    private int    ReplyMessageId;
    private String ReplyContent;
    private int    ReplyIsExpected;
    private int    ReplyRepliedCount;
    private String ReplyPageUrl;

    // Constructor
    public ReplyOptItem(int replyId, int replyMessageId, String replyContent, int replyIsExpected, int replyRepliedCount, String pageUrl) {
        ReplyId                 = replyId;
        ReplyMessageId          = replyMessageId;
        ReplyContent            = replyContent;
        ReplyIsExpected         = replyIsExpected;
        // The constructor's pageUrl parameter feeds ReplyPageUrl, and no value is checked or
        // normalised.
        ReplyRepliedCount       = replyRepliedCount;
        ReplyPageUrl            = pageUrl;
    }

    // get value
    public int getReplyId() {
        return ReplyId;
    }

    public int getReplyMessageId() {
        return ReplyMessageId;
    }

    public String getReplyContent() {
        return ReplyContent;
    }

    public int getReplyIsExpected() {
        return ReplyIsExpected;
    }

    public int getReplyRepliedCount() {
        return ReplyRepliedCount;
    }

    public String getReplyPageUrl() {
        return ReplyPageUrl;
    }
}
