/*
 * Extends the message center list so that on tablets, when the inbox has no message for an ID, a
 * placeholder or message fragment is swapped into message_container directly. The tablet flag
 * travels in the arguments bundle from newInstance and is read back in onCreate, so it survives
 * recreation.
 */
package com.torderio.marykayandroid.notifications.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torderio.marykayandroid.R;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageCenterFragment;
import com.urbanairship.messagecenter.MessageFragment;

public class TabletMessageFragment extends MessageCenterFragment {

    private static final String ARG_DEVICE_IS_TABLET = "ARG_DEVICE_IS_TABLET";

    /**
     * Read in onCreate, and false when no arguments were set, as with the no-argument constructor.
     */
    boolean isTablet;

    public static TabletMessageFragment newInstance(boolean isTablet) {
        TabletMessageFragment fragment = new TabletMessageFragment();

        // Pass parameters with the arguments bundle.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_DEVICE_IS_TABLET, isTablet);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void showMessage(String messageID) {
        if (isTablet) {
            if (UAirship.shared().getInbox().getMessage(messageID) == null) {
                // A null ID uses the tag EMPTY_MESSAGE and a NoMessageSelectedFragment. If a
                // fragment with the same tag is already present, nothing is replaced.
                String tag = (messageID == null) ? "EMPTY_MESSAGE" : messageID;
                if (getChildFragmentManager().findFragmentByTag(tag) != null) {
                    return;
                }

                Fragment messageFragment = (messageID == null)
                        ? new MessageCenterFragment.NoMessageSelectedFragment() : MessageFragment.newInstance(messageID);
                getChildFragmentManager().beginTransaction().replace(R.id.message_container, messageFragment, tag).commit();

            } else {
                super.showMessage(messageID);
            }
        } else {
            super.showMessage(messageID);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isTablet = getArguments().getBoolean(ARG_DEVICE_IS_TABLET);
        }
    }
}
