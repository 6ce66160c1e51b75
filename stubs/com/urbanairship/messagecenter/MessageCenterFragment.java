package com.urbanairship.messagecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

/** Stand-in for Urban Airship's {@code MessageCenterFragment}: the inbox as a list of titles. */
public class MessageCenterFragment extends Fragment {

    /** Shown in the message pane when no message is chosen. */
    public static class NoMessageSelectedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        ListView list = new ListView(inflater.getContext());
        // The messages are read once, when the view is built, so the list does not refresh when
        // the inbox changes, unlike the real fragment, which follows inbox updates.
        final List<RichPushMessage> messages = UAirship.shared().getInbox().getMessages();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        for (RichPushMessage message : messages) {
            adapter.add(message.getTitle());
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> showMessage(messages.get(position).getMessageId()));
        root.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        FrameLayout messagePane = new FrameLayout(inflater.getContext());
        messagePane.setId(getResources().getIdentifier("message_container", "id", inflater.getContext().getPackageName()));
        root.addView(messagePane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return root;
    }

    /**
     * Always opens the message in a new activity and never in the message pane beside the list,
     * where the real fragment can show it in two-pane mode.
     */
    protected void showMessage(String messageId) {
        UAirship.shared().getInbox().startMessageActivity(messageId);
    }
}
