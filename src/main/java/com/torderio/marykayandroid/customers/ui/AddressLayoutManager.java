/*
 * Keeps a set of AddSimpleEditTextLayout rows so that their primary flags stay consistent, and
 * builds labeled type choices from every PhoneNumber.PhoneNumberType value. The labels come from
 * string resources resolved through the application context. Callers register rows with addLayout
 * and call syncPrimaryFlags whenever one row's primary state changes. They call removeLayout when
 * a row goes away, which makes the first remaining row primary if no primary row is left.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;

import app.customers.model.PhoneNumber;

import com.torderio.marykayandroid.core.ui.LabeledEnum;
import com.torderio.marykayandroid.customers.ui.views.AddSimpleEditTextLayout;

import java.util.ArrayList;
import java.util.List;

public class AddressLayoutManager {
    Context context;
    List<AddSimpleEditTextLayout> layouts;
    List<LabeledEnum> addressTypeItems;

    public AddressLayoutManager(Context context) {
        // Keeps the application context, so the manager does not hold on to the passed-in context,
        // for example an activity.
        this.context = context.getApplicationContext();
        layouts = new ArrayList<>();

        addressTypeItems = new ArrayList<>();
        // Items follow the declaration order of values(), each paired with its localized label.
        for (int i = 0; i < PhoneNumber.PhoneNumberType.values().length; i++) {
            PhoneNumber.PhoneNumberType addressType = PhoneNumber.PhoneNumberType.values()[i];
            addressTypeItems.add(new LabeledEnum(addressType, this.context.getResources().getString(addressType.getLabelResId())));
        }
    }

    public void addLayout(AddSimpleEditTextLayout layout) {
        // Duplicates, judged by equals, are ignored, so adding the same row twice leaves one
        // entry.
        if (!layouts.contains(layout)) {
            layouts.add(layout);
        }
    }

    public void syncPrimaryFlags(AddSimpleEditTextLayout layoutChecked) {
        for (AddSimpleEditTextLayout layout : layouts) {
            if (!layout.equals(layoutChecked)) {
                // Every other row gets the opposite of the checked row's flag. If the checked row
                // is now primary, all others become non-primary. If the checked row was unchecked,
                // all others become primary.
                layout.setIsPrimary(!layoutChecked.isPrimary(), false);
            }
        }
    }

    public void removeLayout(AddSimpleEditTextLayout layout) {
        String sizeBefore = "mViewList.size():" + layouts.size();
        layouts.remove(layout);
        String sizeAfter = "mViewList.size():" + layouts.size();

        boolean makeOnePrimary = true;
        for (AddSimpleEditTextLayout layoutItem : layouts) {
            if (layoutItem.isPrimary()) {
                makeOnePrimary = false;
                break;
            }
        }

        // Restores one primary row after a removal: if none is primary, the first remaining row
        // becomes primary, and an empty list is left unchanged.
        if (makeOnePrimary && layouts.size() > 0) {
            layouts.get(0).setIsPrimary(true, false);
        }
    }
}
