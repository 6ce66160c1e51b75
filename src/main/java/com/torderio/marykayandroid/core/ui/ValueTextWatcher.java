package com.torderio.marykayandroid.core.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher for the incrementer's total value; all callbacks are no-ops.
 */
class ValueTextWatcher implements TextWatcher {

    /**
     * All three callbacks are empty, so attaching this watcher never changes or reacts to the
     * text.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
