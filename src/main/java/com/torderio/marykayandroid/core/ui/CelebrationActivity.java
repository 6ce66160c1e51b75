/*
 * Shows a celebration screen. Callers build the launch Intent with createIntent. onCreate reads
 * the text back from the extra and hands it to a new CelebrationFragment, which it places in the
 * layout's content frame with fade animations.
 */
package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.marykayandroid.R;

/**
 * Activity to host the {@link CelebrationFragment}, showing the celebration text passed in the
 * Intent extras.
 */
public class CelebrationActivity extends BaseActivity {
    private String celebrationText;

    public static Intent createIntent(Context context, String celebrationText) {
        // The "celebrationText" extra key must match the key that onCreate reads. A null text is
        // stored and passed on to the fragment as null.
        Intent intent = new Intent(context.getApplicationContext(), CelebrationActivity.class);
        intent.putExtra("celebrationText", celebrationText);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        celebrationText = getIntent().getStringExtra("celebrationText");

        // When the activity is recreated, the fragment manager restores the existing fragment.
        // Adding it only on a fresh start keeps a second copy from being stacked on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out
                    )
                    .add(R.id.content_frame,
                            CelebrationFragment.newInstance(celebrationText),
                            "celebrationFragment")
                    .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_toolbar_no_fab;
    }
}
