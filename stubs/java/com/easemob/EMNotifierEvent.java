// Stand-in for the Easemob chat SDK's EMNotifierEvent: a chat event; getData() is the new EMMessage.
package com.easemob;

public class EMNotifierEvent {
    public enum Event { EventNewMessage }

    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
