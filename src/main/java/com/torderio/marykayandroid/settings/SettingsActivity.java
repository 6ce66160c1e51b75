/*
 * Hosts the settings screen. It uses the base layout without a FAB, turns the shared toolbar into
 * a titled screen with an up button, and places a SettingsFragment in the content frame.
 */
package com.torderio.marykayandroid.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar is set up only when both the toolbar view and the support action bar exist.
        // The settings title is shown, and the logo and greeting views are hidden.
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            toolbarTitle.setText(getResources().getString(R.string.action_settings));
            toolbarTitle.setVisibility(View.VISIBLE);
            ImageView appLogo = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            appLogo.setVisibility(View.GONE);
            TextView toolbarHello = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            toolbarHello.setVisibility(View.GONE);
        }
        // On recreation the fragment manager restores the existing fragment, so adding another one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, SettingsFragment.newInstance(), "settingsFragment")
                    .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key. Every other item falls through to
            // the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
