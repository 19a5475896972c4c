/*
 * Groups MessageStatGrid rows under one reply option, with its id, content text and an int
 * expected flag, all fixed at construction.
 */
package cn.talvevan.ptime.object;

import java.util.ArrayList;

public class MessageStatList {
    private int                         ListId;
    private String                      ListContent;
    private int                         ListIsExpected;
    private ArrayList<MessageStatGrid>  ListGrid;

    // Constructor
    public MessageStatList(int replyId, String replyContent, int replyIsExpected, ArrayList<MessageStatGrid> replyGrids) {
        // The reply* parameters fill the List* fields; the grid list is kept by reference, so its
        // changes are shared with the caller.
        ListId                  = replyId;
        ListContent             = replyContent;
        ListIsExpected          = replyIsExpected;
        ListGrid                = replyGrids;
    }

    // get value
    public int getListId() {
        return ListId;
    }

    public String getListContent() {
        return ListContent;
    }

    public int getListIsExpected() {
        return ListIsExpected;
    }

    public ArrayList<MessageStatGrid>  getListGrid() {
        return ListGrid;
    }
}
