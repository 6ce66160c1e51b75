package com.urbanairship.richpush;

/** Stand-in for Urban Airship's {@code RichPushMessage}: one inbox message. */
public class RichPushMessage {

    private final String messageId;
    private final String title;
    private final long sentDateMS;
    private boolean read;

    public RichPushMessage(String messageId, String title, long sentDateMS) {
        this.messageId = messageId;
        this.title = title;
        this.sentDateMS = sentDateMS;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public long getSentDateMS() {
        return sentDateMS;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Only sets this flag; the real markRead also reports the read state to the server.
     */
    public void markRead() {
        read = true;
    }
}
