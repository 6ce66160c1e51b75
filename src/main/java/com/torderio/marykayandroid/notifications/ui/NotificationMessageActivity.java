/*
 * Opens one Urban Airship inbox message. It takes the message ID from the launching intent and
 * closes at once if the inbox has no such message. Otherwise it shows the message in a
 * MessageFragment and puts its title in the toolbar, with Up treated as Back.
 */
package com.torderio.marykayandroid.notifications.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageFragment;
import com.urbanairship.richpush.RichPushMessage;

public class NotificationMessageActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        String messageID = null;
        // The ID is read only for the view-rich-push action with a data URI, and it is the URI's
        // scheme-specific part, e.g. "x:abc" gives "abc". Any other intent leaves it null.
        if (getIntent() != null && getIntent().getData() != null && "com.urbanairship.VIEW_RICH_PUSH_MESSAGE".equals(getIntent().getAction())) {
            messageID = getIntent().getData().getSchemeSpecificPart();
        }

        RichPushMessage message = UAirship.shared().getInbox().getMessage(messageID);
        if (message == null) {
            // finish and return stop before the fragment and toolbar code, which reads the message
            // title.
            finish();
            return;
        }

        // On recreation the fragment manager restores the earlier MessageFragment, so one is added
        // only on first creation to avoid a second copy.
        if (savedInstanceState == null) {
            MessageFragment messageFragment = MessageFragment.newInstance(messageID);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, messageFragment).commit();
        }

        final Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolBar != null) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
            }

            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            title.setText(message.getTitle());
            title.setVisibility(View.VISIBLE);
            ImageView logo = (ImageView) toolBar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);

            TextView helloMsg = (TextView) toolBar.findViewById(R.id.tool_bar_hello_msg);
            helloMsg.setVisibility(View.GONE);
        }
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // this takes the user 'back', as if they pressed the left-facing triangle icon on the main android toolbar.
                this.onBackPressed();
                // Consumes the up press; other menu items fall through to the superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
