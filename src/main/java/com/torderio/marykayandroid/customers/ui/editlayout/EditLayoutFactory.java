package com.torderio.marykayandroid.customers.ui.editlayout;

import android.content.Context;
import android.view.View;

import app.customers.model.EntryType;

import com.torderio.marykayandroid.core.ui.MappingConflictTracker;
import com.torderio.marykayandroid.customers.ui.views.AddPostalAddressEditTextLayout;
import com.torderio.marykayandroid.customers.ui.views.AddSimpleEditTextLayout;

/**
 * A factory class to create the appropriate layout for a specified entry_type to be displayed in a list of entries to
 * edit
 */
public class EditLayoutFactory {

    public static View createEditLayout(Context context, EntryType entryType, MappingConflictTracker alerts) {

        switch (entryType) {
        case PHONE:
        case EMAIL:
        case SPOUSE:
        case NOTE:
        case TAG:
            return new AddSimpleEditTextLayout(context, entryType, alerts);
        case POSTAL:
            return new AddPostalAddressEditTextLayout(context, entryType);
        default:
            return null;

        }
    }
}
