/*
 * A multi-line edit field that keeps the keyboard's action button instead of a new-line key.
 */
package com.torderio.marykayandroid.teltetix.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A multi-line EditText whose keyboard shows "done" instead of a new-line key.
 */
public class EditTextWithActionDone extends AppCompatEditText {

    public EditTextWithActionDone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Multi-line input sets IME_FLAG_NO_ENTER_ACTION, which makes the keyboard show a new-line
        // key. Clearing the flag after super has filled outAttrs brings back the configured
        // action.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
