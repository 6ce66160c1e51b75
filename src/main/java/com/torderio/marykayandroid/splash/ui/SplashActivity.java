package com.torderio.marykayandroid.splash.ui;

import android.os.Bundle;

import com.adobe.mobile.Config;
import com.crittercism.app.Crittercism;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * Splash Activity. Hosts the splash screen.
 *
 */
public class SplashActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crittercism is set up before super.onCreate so it is active before any base activity
        // setup runs.
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        super.onCreate(savedInstanceState);
        
        // set the context for adobe analytics here, since this is the root activity.
        Config.setContext(getApplicationContext());
        
        // Only on a fresh start: after recreation the fragment manager restores the splash
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_frame, SplashFragment.newInstance(), "splashFragment")
                .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.splash_activity;
    }
}
