package com.urbanairship.messagecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

/** Stand-in for Urban Airship's {@code MessageFragment}: shows one inbox message. */
public class MessageFragment extends Fragment {

    private static final String MESSAGE_ID = "messageId";

    public static MessageFragment newInstance(String messageId) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows only the message title as text; the real MessageFragment loads the message body
        // into a web view.
        TextView view = new TextView(inflater.getContext());
        RichPushMessage message = UAirship.shared().getInbox().getMessage(getArguments().getString(MESSAGE_ID));
        if (message != null) {
            message.markRead();
            view.setText(message.getTitle());
        }
        return view;
    }
}
