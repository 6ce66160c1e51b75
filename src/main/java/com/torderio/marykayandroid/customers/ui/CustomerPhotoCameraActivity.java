/*
 * Adds a CustomerPhotoCameraFragment into a toolbar-less layout and acts as that fragment's
 * CameraFragment.CameraListener. Its callbacks read and write the permission-requested flag
 * through AppPreferences. When a picture is saved, its Uri goes back to the calling activity as
 * the result before this activity closes. When permission is denied, a dialog offers the system
 * settings page for this app or a cancel that closes the screen. The fragment is added only on a
 * fresh start, so after recreation the restored fragment is reused instead of a second one being
 * stacked on top.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;

import app.camera.CameraFragment;
import app.prefs.AppPreferences;

public class CustomerPhotoCameraActivity extends BaseActivity implements CameraFragment.CameraListener {
    /**
     * Tag used when the camera fragment is added to content_frame.
     */
    private static String cameraFragmentTag = "fragCamera";

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, CustomerPhotoCameraActivity.class);
        return intent;
    }

    @Override
    public boolean hasRequestedPermission() {
        // The flag is kept in AppPreferences, not in a field of this activity, and is written by
        // setPermissionRequested below.
        return AppPreferences.isPermissionRequested(this);
    }

    @Override
    public void setPermissionRequested(boolean permissionRequested) {
        AppPreferences.setPermissionRequested(CustomerPhotoCameraActivity.this, permissionRequested);
    }

    @Override
    public boolean isOrientationLocked() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_toolbar_no_fab;
    }

    @Override
    public void onPictureSaved(String imagePath, Uri imageUri) {
        // Only the Uri is returned, as the result Intent's data, so the caller reads it with
        // getData(); imagePath is not passed on. setResult has to run before finish() or the
        // caller would not receive it.
        Intent intent = new Intent();
        intent.setData(imageUri);
        this.setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onPermissionDenied() {

        // The positive button opens this app's details page in system settings and leaves the
        // activity open. The negative button dismisses the dialog and finishes without calling
        // setResult, so the caller gets the default RESULT_CANCELED. Any other result does
        // nothing.
        final MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.addBodyText(getString(R.string.update_permissions_message));
        messageDialog.setNegativeText(getString(R.string.cancel));
        messageDialog.setPositiveText(getString(R.string.app_settings));
        messageDialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                    Intent appSettingsActivity = new Intent();
                    appSettingsActivity.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" scheme Uri built from this app's package name tells the settings
                    // screen which app's details to show.
                    appSettingsActivity.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(appSettingsActivity);

                } else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
                    messageDialog.dismiss();
                    finish();
                }
            }
        });
        messageDialog.show(getSupportFragmentManager(), "TAG_ERROR_DIALOG");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null after recreation, and the fragment manager has already
        // restored the fragment.
        if (savedInstanceState == null) {
            CustomerPhotoCameraFragment fragment = CustomerPhotoCameraFragment.newInstance();

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, CustomerPhotoCameraActivity.cameraFragmentTag);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
