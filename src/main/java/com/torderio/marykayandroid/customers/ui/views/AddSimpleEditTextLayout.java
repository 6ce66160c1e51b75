/*
 * A single customer-detail entry row. It inflates an edit field, a type dropdown, a primary label,
 * a checkbox and a remove control, then configures them for one EntryType: email, note, phone or
 * spouse. Only the phone variant uses the dropdown. It is filled from the MappingConflictTracker's
 * unassigned mappings, the tracker is told when the selection changes, and the tracker pushes
 * fresh lists back through setAvailableMappings. Phone rows also register with an
 * AddressLayoutManager, which hears when the row is made primary and when it is removed after its
 * fade-out.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Typeface;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.LabeledEnum;
import com.torderio.marykayandroid.core.ui.MappingConflictTracker;
import com.torderio.marykayandroid.customers.ui.AddressLayoutManager;

import app.customers.model.EntryType;

import java.util.ArrayList;
import java.util.List;

public class AddSimpleEditTextLayout extends FrameLayout implements MappingConflictTracker.MappingOwner {

    private EntryType itemType;
    private EditText editText;
    private CheckBox smsOptIn;
    private Spinner typeSpinner;
    private TextView primaryTextView;
    private View removeButton;
    /**
     * Last value the spinner reported. The selection listener uses it to tell a real change from a
     * re-selection of the same value, and setAvailableMappings uses it to restore the selection
     * after rebuilding the items.
     */
    private LabeledEnum selectedMapping;
    /**
     * The list the phone spinner's adapter was built over. It stays null for other types, which
     * makes setTypeSpinnerValue return early for them.
     */
    private List<LabeledEnum> mappings;
    private MappingConflictTracker fieldHost;
    private AddressLayoutManager phoneNumberListener;
    private boolean isPrimary;

    /**
     * Registration with the tracker happens before initViews. A PHONE row needs a non-null tracker
     * because initViews calls it unconditionally for that type, while the other types tolerate
     * null.
     */
    public AddSimpleEditTextLayout(final Context context, final EntryType itemType, final MappingConflictTracker fieldHost) {
        super(context);
        this.itemType = itemType;
        this.fieldHost = fieldHost;
        if(fieldHost != null) {
            fieldHost.addOwner(this);
        }
        initViews();
    }

    /**
     * Replaces any earlier filter on the field. For example, pasting "a1" keeps "a1", and typing
     * "a" inserts nothing. Deletions still work because replacing a removed range with "" removes
     * it anyway.
     */
    private void applyPhoneFilter(EditText phoneEt) {
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if(source == null) {
                    return "";
                }

                // Accepts the input as soon as one character is a digit or one of "-()"
                for (int i = start; i < end; i++) {
                    char toChk = source.charAt(i);
                    if (Character.isDigit(toChk) || "-()".contains("" + toChk)) {
                        return source;
                    }
                }
                return "";
            }
        };
        phoneEt.setFilters(new InputFilter[] { filter });
    }

    private void initViews() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this FrameLayout and the
        // findViewById calls below search them.
        li.inflate(R.layout.customer_creation_add_edittext_with_dropdown_and_x, this, true);
        editText = (EditText) findViewById(R.id.edit_field);
        // Each listed type gives the edit field its own id, so rows of different types do not
        // share R.id.edit_field. Types not listed here keep the layout's id.
        switch(itemType) {
            case TAG:
                editText.setId(R.id.add_simple_edit_tag_edit_text);
            break;
            case EMAIL:
                editText.setId(R.id.add_simple_edit_email_edit_text);
            break;
            case PHONE:
                editText.setId(R.id.add_simple_edit_phone_edit_text);
            break;
            case SPOUSE:
                editText.setId(R.id.add_simple_edit_spouse_edit_text);
            break;
            case NOTE:
                editText.setId(R.id.add_simple_edit_note_edit_text);
            break;
        }
        typeSpinner = (Spinner) findViewById(R.id.edit_field_type);
        removeButton = findViewById(R.id.remove_field);
        primaryTextView = findViewById(R.id.is_primary_text_view);
        smsOptIn = findViewById(R.id.sms_chkbx);
        // Only EMAIL, NOTE, PHONE and SPOUSE pass this switch. Any other type, TAG included,
        // reaches the default and throws, after its id has already been set above.
        switch (itemType) {
            case EMAIL:
                editText.setHint(getContext().getString(R.string.customer_creation_hint_email_address));
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                // For email the remove control only empties the field; the row itself stays.
                removeButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        editText.setText("");
                                                    }
                });

                //Phone type dropdown is not needed for Email.
                typeSpinner.setVisibility(View.GONE);
            break;
            case NOTE:
                editText.setHint(getContext().getString(R.string.customer_creation_hint_new_note));
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Replaces any filter with a 1000-character cap on the note text.
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
                typeSpinner.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                // The minimum of one row height, a wrap-content height and unlimited lines let the
                // note grow vertically with its text.
                editText.setMinHeight(getResources().getDimensionPixelSize(R.dimen.horizontal_row_height));
                editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                editText.setMaxLines(Integer.MAX_VALUE);
            break;
            case PHONE:
                editText.setHint(getContext().getString(R.string.customer_creation_hint_phone_number));
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                // The formatting watcher rewrites the text as digits are typed, and it works
                // alongside the character filter applied just after.
                editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                primaryTextView.setVisibility(View.VISIBLE);
                applyPhoneFilter(editText);

                //Populating spinner for phone types here as well
                mappings = fieldHost.getUnassignedMappings();
                ArrayAdapter<LabeledEnum> adapter = new ArrayAdapter(getContext(), R.layout.spinner_item, mappings);
                typeSpinner.setAdapter(adapter);
                typeSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id) {
                                // Only a changed value is stored and reported.
                                // setAvailableMappings calls setSelection, which can fire this
                                // listener again, and with an equal value the tracker is not asked
                                // for another update round.
                                if (selectedMapping == null || ((LabeledEnum) parent.getSelectedItem()).getValue() != selectedMapping.getValue()) {
                                    selectedMapping = (LabeledEnum) parent.getSelectedItem();
                                    fieldHost.updateOwnerMappings();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeWithAnimation();
                    }
                });
                // Starts as not primary without notifying, since no phone manager is attached
                // during construction.
                setIsPrimary(false, false);
                break;
            case SPOUSE:
                editText.setHint(getContext().getString(R.string.customer_creation_hint_spouse));
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                //Phone type dropdown is not needed for Spouse.
                typeSpinner.setVisibility(View.GONE);
                // INVISIBLE rather than GONE hides the control but keeps its space in the layout.
                removeButton.setVisibility(View.INVISIBLE);
            break;
            default:
                throw new RuntimeException(itemType + " is not a supported type for " + AddSimpleEditTextLayout.class.getSimpleName());
        }
    }

    /**
     * Fades the row to transparent. Cleanup runs in onAnimationEnd, after the fade, and the other
     * callbacks do nothing. The row is taken out of its parent only when that parent is a
     * CustomerFieldLinearLayoutWrapper.
     */
    private void removeWithAnimation(){
        animate()
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getParent() instanceof CustomerFieldLinearLayoutWrapper) {
                            ((CustomerFieldLinearLayoutWrapper) getParent()).removeFieldView(AddSimpleEditTextLayout.this);
                        }
                        if (fieldHost != null) {
                            fieldHost.removeOwner(AddSimpleEditTextLayout.this);
                        }
                        if (phoneNumberListener != null) {
                            phoneNumberListener.removeLayout(AddSimpleEditTextLayout.this);
                            // Clearing the reference stops a later setIsPrimary(..., true) from
                            // syncing through a manager this row has already left.
                            phoneNumberListener = null;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Rebuilds the phone spinner's items from the tracker's list, copying each as a new
     * LabeledEnum with the same value and label. It then reselects the entry whose value equals
     * selectedMapping. For example, if that value now sits at index 2, setSelection(2) keeps the
     * same type shown even though the items moved. If the value is absent, no selection call is
     * made. The method relies on the adapter set up in the PHONE branch.
     */
    @Override
    public void setAvailableMappings(List<LabeledEnum> mappings) {
        List<LabeledEnum> newMappings = new ArrayList(mappings.size());
        for (LabeledEnum mapping : mappings) {
            newMappings.add(new LabeledEnum(mapping.getValue(), mapping.toString()));
        }
        ArrayAdapter adapter = ((ArrayAdapter) typeSpinner.getAdapter());
        adapter.clear();
        adapter.addAll(newMappings);
        adapter.notifyDataSetChanged();

        //update spinner to make sure selected item is correct
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && selectedMapping != null && ((LabeledEnum) adapter.getItem(i)).getValue() == selectedMapping.getValue()) {
                typeSpinner.setSelection(i);
            }
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public EntryType getItemType() {
        return itemType;
    }

    @Override
    public LabeledEnum getMapping() {
        // Read live from the spinner, so it is null when the spinner has no selected item.
        return (LabeledEnum) typeSpinner.getSelectedItem();
    }

    public CheckBox getSmsOptIn() {
        return smsOptIn;
    }

    public String getTextValue() {
        if (editText != null) {
            // Trimmed, so "  x " yields "x" and whitespace-only input yields an empty string.
            return editText.getText().toString().trim();
        }
        return "";
    }

    public String getTypeSpinnerValue() {
        if (typeSpinner != null) {
            // Returns the selected value's string form, which is the format setTypeSpinnerValue
            // matches against.
            return ((LabeledEnum) typeSpinner.getSelectedItem()).getValue().toString();
        }
        return "";
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    /**
     * A true bPrimary shows the primary text in bold with no click handler. A false one shows the
     * make-primary text in normal weight, and clicking it calls setIsPrimary(true, true). Only
     * update=true with an attached manager triggers syncPrimaryFlags, so update=false changes the
     * flag without a sync call.
     */
    public void setIsPrimary(boolean bPrimary, boolean update) {
        isPrimary = bPrimary;
        if (bPrimary) {
            primaryTextView.setText(getResources().getString(R.string.customer_create_primary_label));
            primaryTextView.setTypeface(null, Typeface.BOLD);
            primaryTextView.setOnClickListener(null);
        } else {
            primaryTextView.setText(getResources().getString(R.string.customer_create_make_primary_label));
            primaryTextView.setTypeface(null, Typeface.NORMAL);
            primaryTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIsPrimary(true, true);
                }
            });
        }
        if (update && phoneNumberListener != null) {
            phoneNumberListener.syncPrimaryFlags(this);
        }
    }

    public void setOnTextChangedListener(TextWatcher textChangedlistener) {
        editText.addTextChangedListener(textChangedlistener);
    }

    /**
     * Registers this row with the manager right away, so listener must be non-null. The reference
     * is dropped again in removeWithAnimation.
     */
    public void setPhoneNumberListener(AddressLayoutManager listener) {
        phoneNumberListener = listener;
        phoneNumberListener.addLayout(this);
    }

    public void setTextValue(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    /**
     * Compares each mapping value's string form with value. Every match calls setSelection, so the
     * last match wins, and no match leaves the current selection unchanged.
     */
    public void setTypeSpinnerValue(String value) {
        if (typeSpinner == null || mappings == null) {
            return;
        }
        int i = 0;
        for (LabeledEnum mapping : mappings) {
            if (mapping.getValue().toString().equals(value)) {
                typeSpinner.setSelection(i);
            }
            i++;
        }
    }
}
