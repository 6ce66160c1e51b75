/*
 * Hosts the feedback screen. It uses the base layout without a floating button, turns the toolbar
 * into an up-navigating bar titled with the feedback string, and places a FeedbackFragment in the
 * content frame.
 */
package com.torderio.marykayandroid.expressfeedback.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();

        // Both the toolbar view and the support action bar must exist. When either is missing, the
        // toolbar stays as the base layout defines it.
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            TextView title = toolbar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.settings_feedback));
            title.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            //Hide Hello Message
            toolbar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the tagged fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new FeedbackFragment(), "feedbackFragment").commit();
        }
    }

}
