/*
 * Hosts the referral screen by setting up the toolbar with an up button and the referral title,
 * hiding the toolbar's logo and greeting, and then placing a ReferFragment in the content frame on
 * first creation.
 */
package com.torderio.marykayandroid.refer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class ReferEmailActivity extends BaseActivity {
    // Call this method instead of using intent constructor to create an Intent for this activity
    public static Intent createIntent(Context context) {
        return new Intent(context, ReferEmailActivity.class);
    }

    @Override
    protected int getLayoutResId() {
        // The fragment transaction in onCreate adds into R.id.content_frame, so this layout has to
        // provide that container.
        return R.layout.base_activity_no_fab;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar tb = (Toolbar) findViewById(R.id.tool_bar);

        if (tb != null) {
            ActionBar ab = getSupportActionBar();

            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
            }

            // Once the toolbar is found, its title, logo and greeting children are used without
            // null checks, so the toolbar layout needs all three.
            TextView tbTitle = (TextView) tb.findViewById(R.id.tool_bar_title);
            tbTitle.setText(R.string.refer_title_text);
            tbTitle.setVisibility(View.VISIBLE);
            ImageView logoView = (ImageView) tb.findViewById(R.id.tool_bar_logo);
            logoView.setVisibility(View.GONE);
            TextView messageText = (TextView) tb.findViewById(R.id.tool_bar_hello_msg);
            messageText.setVisibility(View.GONE);
        }

        // On re-creation the fragment manager restores the earlier ReferFragment itself, and
        // adding another here would stack a second copy under the same tag.
        if (savedInstanceState != null) {
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, ReferFragment.newInstance(), "FRAG_REFERRAL")
                .commit();
    }
}
