/*
 * Hosts TermsFragment, passing along the URL given to createIntent as the EXTRA_URL extra and then
 * as the fragment's argument. A null URL makes the fragment fetch the terms URL itself and turn
 * its button into a close button. The fragment is added only on first creation, since after
 * recreation the fragment manager restores it.
 */
package com.torderio.marykayandroid.terms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class TermsAndConditionsActivity extends BaseActivity {

    public static final String EXTRA_URL = "EXTRA_URL";

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, TermsFragment.newInstance(url), "FRAG_TERMS_AND_CONDITIONS")
                    .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_toolbar_no_fab;
    }
}
