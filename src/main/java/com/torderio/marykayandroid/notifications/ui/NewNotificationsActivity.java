/*
 * Shows the notifications screen. It records the screen view, sets the toolbar to show the up
 * button and the page title, hides the logo and greeting, and puts a message fragment into
 * content_frame. The up button is handled as a back press.
 */
package com.torderio.marykayandroid.notifications.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class NewNotificationsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The state is recorded ahead of super.onCreate, before any view is looked up.
        getConfigService().trackState("NotificationList");
        super.onCreate(savedInstanceState);

        // When no tool_bar view is found, the toolbar setup is skipped, but the fragment is still
        // installed.
        final Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolBar != null) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
            }

            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            String titleStr = getResources().getString(R.string.notifications_page_title);
            title.setText(titleStr);

            title.setVisibility(View.VISIBLE);
            ImageView logo = (ImageView) toolBar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);

            TextView helloMsg = (TextView) toolBar.findViewById(R.id.tool_bar_hello_msg);
            helloMsg.setVisibility(View.GONE);
        }

        Fragment messageFrag = null;
        if (isTablet()) {
            messageFrag = TabletMessageFragment.newInstance(isTablet());
        } else {
            messageFrag = new TabletMessageFragment();
        }
        messageFrag = new NotificationFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

            // replace removes any fragment in content_frame before adding this one, and the tag
            // lets it be found later with findFragmentByTag.
            ft.replace(R.id.content_frame, messageFrag, "TAG_MESSAGE_FRAG");

        ft.commit();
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
                // Returning true marks the up press as consumed; every other item goes to the
                // superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
