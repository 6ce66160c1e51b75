/*
 * Handles the OTHER-label dialog's confirm button by reading the trimmed text and storing it as
 * the row's label. An empty entry clears the label and leaves the dialog open. A non-empty one
 * updates the selected spinner item in place, hides the keyboard, moves focus to the spinner and
 * closes the dialog.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.torderio.marykayandroid.core.ui.LabeledEnum;

class OtherLabelConfirmListener implements View.OnClickListener {
    final OtherLabelShowListener showListener;

    OtherLabelConfirmListener(OtherLabelShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) // Override the onClick
    {

        showListener.layout.otherDateLabel = showListener.editText.getText().toString().trim();
        // dismiss is only reached in the else branch, so empty or blank input keeps the dialog
        // showing.
        if (TextUtils.isEmpty(showListener.layout.otherDateLabel)) {
            showListener.layout.otherDateLabel = null;
        } else {
            // With no previousMapping, neither the mapping nor the tag is touched.
            if (showListener.layout.previousMapping != null) {
                // When the types differ, currentMapping goes back to previousMapping and all
                // owners are refreshed. Otherwise the tag makes the next selection event silent.
                if (showListener.layout.currentMapping != null && showListener.layout.currentMapping.getValue() != showListener.layout.previousMapping.getValue()) {
                    // if we are switching values, restore the previous mapping and refresh the owners
                    showListener.layout.currentMapping = showListener.layout.previousMapping;
                    showListener.layout.listener.updateOwnerMappings();
                } else {
                    // otherwise suppress the notification of the next selection
                    showListener.layout.typeSpinner.setTag("AUTO_SET_SELECTION");
                }
            }

            // updating the label in place, to overwrite the other label
            ((LabeledEnum) showListener.layout.typeSpinner.getSelectedItem()).setLabel(showListener.layout.otherDateLabel);
            ((ArrayAdapter) showListener.layout.typeSpinner.getAdapter()).notifyDataSetChanged();

            // Hides the keyboard opened for the label field before focus moves to the spinner.
            InputMethodManager imm = (InputMethodManager) showListener.layout.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(showListener.editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            showListener.layout.typeSpinner.setFocusable(true);
            showListener.layout.typeSpinner.setFocusableInTouchMode(true);
            showListener.layout.typeSpinner.requestFocus();

            showListener.dialog.dismiss();
        }
    }
}
