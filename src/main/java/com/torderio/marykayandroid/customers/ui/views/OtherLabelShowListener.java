/*
 * Installs OtherLabelConfirmListener on the dialog's positive button once the dialog is shown, and
 * holds the row, dialog and label field that the confirm handler reads.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class OtherLabelShowListener implements DialogInterface.OnShowListener {
    final AddImportantDateLayout layout;
    final AlertDialog dialog;
    final EditText editText;

    OtherLabelShowListener(AddImportantDateLayout layout, AlertDialog dialog, EditText editText) {
        this.layout = layout;
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton is called inside onShow, after the dialog has built its buttons.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Overriding the handler immediately after show,prevents the dialog from dismissing automatically
        b.setOnClickListener(new OtherLabelConfirmListener(this));
    }
}
