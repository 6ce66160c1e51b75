/*
 * Shows a customer photo in a full-screen preview under a toolbar whose up button is drawn as a
 * close icon. The display itself is handed to CustomerPhotoPreviewFragment. createIntent stores
 * the photo Uri and an image-source code under fixed extra keys. onCreate reads both back and
 * passes them to the fragment the first time the activity is created.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class CustomerPhotoPreviewActivity extends BaseActivity {

    private static String previewFragmentTag = "fragPreview";

    /**
     * Read again from the launching Intent on every onCreate, including recreation after rotation.
     */
    private Uri photoUri;

    public static Intent createIntent(Context context, Uri photoUri, int imageSource) {
        Intent intent = new Intent(context, CustomerPhotoPreviewActivity.class);
        intent.putExtra("customerPhotoUri", photoUri);
        intent.putExtra("imageSource", imageSource);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoUri = getIntent().getParcelableExtra("customerPhotoUri");
        // If the extra is missing, for example when the activity is started without createIntent,
        // imageSource falls back to 2.
        int imageSource = getIntent().getIntExtra("imageSource", 2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();

        // The toolbar is set up only when both the toolbar view and the action bar exist. The logo
        // and greeting views are hidden so that only the close button shows.
        if (toolbar != null && actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setHomeButtonEnabled(true);

            ImageView toolBarLogo = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            toolBarLogo.setVisibility(View.GONE);
            TextView msg = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            msg.setVisibility(View.GONE);
        }

        // The fragment is added only on a fresh start. After recreation, the restored fragment
        // keeps the arguments it was first given.
        if (savedInstanceState == null) {
            CustomerPhotoPreviewFragment fragment = CustomerPhotoPreviewFragment.newInstance(photoUri, imageSource);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, CustomerPhotoPreviewActivity.previewFragmentTag);
            ft.commit();
        }

    }
}
