/*
 * Provides one removable row of address fields: street, unit, city, state, postal code, country
 * and phone, plus a label that shows or sets primary status. A PostalAddressViewManager attached
 * through setAddressChangeListener records the row, is told through updatePrimaryState when the
 * user makes this row primary, and drops the row when it leaves the window. Getters return trimmed
 * field text and setters write it straight into the fields. The row's entry type is fixed at
 * construction.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.customers.model.EntryType;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.customers.ui.PostalAddressViewManager;

public class AddPostalAddressEditTextLayout extends FrameLayout {

    private static final String TAG = AddPostalAddressEditTextLayout.class.getSimpleName();

    private EditText streetField;
    private EditText unitField;
    private EditText cityField;
    private EditText stateField;
    private EditText postalCodeField;
    private EditText countryField;
    private EditText phoneField;
    private View removeButton;
    /**
     * Set once in the constructor and only read back through getItemType.
     */
    private EntryType itemType;
    private boolean isPrimary;
    private TextView primaryLabel;
    private PostalAddressViewManager addressChangeListener;

    public AddPostalAddressEditTextLayout(Context context, EntryType itemType) {
        super(context);

        this.itemType = itemType;

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customer_creation_add_multi_edittext_with_x, this, true);

        streetField = (EditText) this.findViewById(R.id.edit_field_line_street);
        unitField = (EditText) this.findViewById(R.id.edit_field_line_unit);
        cityField = (EditText) this.findViewById(R.id.edit_field_line_city);
        stateField = (EditText) this.findViewById(R.id.edit_field_line_state);
        postalCodeField = (EditText) this.findViewById(R.id.edit_field_line_postal_code);
        countryField = (EditText) this.findViewById(R.id.edit_field_line_country);
        phoneField = (EditText) this.findViewById(R.id.edit_field_line_phone);
        primaryLabel = (TextView) this.findViewById(R.id.is_primary_text_view);

        removeButton = findViewById(R.id.remove_field);

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked();
            }
        });

        // Every row starts as non-primary, and no manager is notified because none is attached
        // yet.
        setIsPrimary(false, false);
    }

    /**
     * Removal happens only under a CustomerFieldLinearLayoutWrapper parent. The manager is then
     * cleaned up by onDetachedFromWindow, not here.
     */
    private void onRemoveClicked() {
        if (getParent() instanceof CustomerFieldLinearLayoutWrapper) {
            ((CustomerFieldLinearLayoutWrapper) getParent()).removeFieldView(this);
        }
    }

    public boolean isPrimaryChecked() {
        return isPrimary;
    }

    public void focusStreet() {
        streetField.requestFocus();
    }

    public String getCity() {
        return cityField.getText().toString().trim();
    }

    public String getCountry() {
        return countryField.getText().toString().trim();
    }

    /**
     * Street and postal code are the first and last fields reported for focus handling. Phone and
     * country are not part of that pair.
     */
    public View getFirstFocusedView() {
        return streetField;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public View getLastFocusedView() {
        return postalCodeField;
    }

    public String getPhoneNumber() {
        return phoneField.getText().toString().trim();
    }

    public String getPostalCode() {
        return postalCodeField.getText().toString().trim();
    }

    public String getState() {
        return stateField.getText().toString().trim();
    }

    public String getStreet() {
        return streetField.getText().toString().trim();
    }

    public String getUnit() {
        return unitField.getText().toString().trim();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters and clears the reference, so a second detach, or a row that was never
        // attached to a manager, does nothing.
        if (addressChangeListener != null) {
            addressChangeListener.removeLayout(this);
            addressChangeListener = null;
        }
    }

    /**
     * The manager must not be null, since addLayout is called on it right away.
     */
    public void setAddressChangeListener(PostalAddressViewManager postalAddressViewManager) {
        String message = "setAddressChangeListener() " + postalAddressViewManager;
        this.addressChangeListener = postalAddressViewManager;
        // Registration happens immediately, so the manager knows about this row before any primary
        // change is reported.
        postalAddressViewManager.addLayout(this);
    }

    public void setCity(String city) {
        cityField.setText(city);
    }

    public void setCountry(String country) {
        countryField.setText(country);
    }

    /**
     * Sets the flag and redraws the label. A primary row shows bold text with no click handler, so
     * it can't be toggled off from its own label. A non-primary row gets a handler that makes it
     * primary.
     */
    public void setIsPrimary(boolean isPrimary, boolean notifyChange) {

        this.isPrimary = isPrimary;
        if (isPrimary) {
            primaryLabel.setText(getResources().getString(R.string.customer_create_primary_label));
            primaryLabel.setTypeface(null, Typeface.BOLD);
            primaryLabel.setOnClickListener(null);
        } else {
            primaryLabel.setText(getResources().getString(R.string.customer_create_make_primary_label));
            primaryLabel.setTypeface(null, Typeface.NORMAL);
            primaryLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user tap passes true, so the manager hears about it. The call from
                    // initViews passes false.
                    setIsPrimary(true, true);
                }
            });
        }

        // The manager is told only when notification was asked for and a manager is attached.
        if (notifyChange && addressChangeListener != null) {
            addressChangeListener.updatePrimaryState(this);
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        phoneField.setText(phoneNumber);
    }

    public void setPostalCode(String postalCode) {
        postalCodeField.setText(postalCode);
    }

    public void setState(String state) {
        stateField.setText(state);
    }

    public void setStreet(String street) {
        streetField.setText(street);
    }

    public void setUnit(String unit) {
        unitField.setText(unit);
    }
}
