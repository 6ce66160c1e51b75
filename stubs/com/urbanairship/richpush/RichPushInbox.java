package com.urbanairship.richpush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Urban Airship's {@code RichPushInbox}: holds the messages put in it, newest first. */
public class RichPushInbox {

    public static final String VIEW_MESSAGE_INTENT_ACTION = "com.urbanairship.VIEW_RICH_PUSH_MESSAGE";

    private final Context context;
    private final Map<String, RichPushMessage> messages = new LinkedHashMap<>();

    public RichPushInbox(Context context) {
        this.context = context;
    }

    /**
     * Messages get in only through this call; nothing is fetched from the server as the real inbox
     * does.
     */
    public synchronized void addMessage(RichPushMessage message) {
        messages.put(message.getMessageId(), message);
    }

    public synchronized RichPushMessage getMessage(String messageId) {
        return messageId == null ? null : messages.get(messageId);
    }

    public synchronized List<RichPushMessage> getMessages() {
        List<RichPushMessage> list = new ArrayList<>(messages.values());
        java.util.Collections.sort(list, (a, b) -> Long.compare(b.getSentDateMS(), a.getSentDateMS()));
        return list;
    }

    public synchronized int getUnreadCount() {
        int count = 0;
        for (RichPushMessage message : messages.values()) {
            if (!message.isRead()) {
                count++;
            }
        }
        return count;
    }

    /** Marks the message read and opens it with the inbox's view-message intent. */
    public void startMessageActivity(String messageId) {
        RichPushMessage message = getMessage(messageId);
        if (message != null) {
            message.markRead();
        }
        Intent intent = new Intent(VIEW_MESSAGE_INTENT_ACTION, Uri.fromParts("message", messageId, null))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
