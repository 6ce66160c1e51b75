/*
 * Builds one removable row for entering an important date: a spinner picks the date type and a
 * non-editable text field opens a date picker. The row registers as an owner with a shared
 * MappingConflictTracker, takes its spinner choices from the tracker, and calls
 * updateOwnerMappings when the user changes type, after which the tracker pushes fresh lists back
 * through setAvailableMappings. Switching to birthday drops the year from the text, and switching
 * away from birthday puts the current year back. Choosing OTHER opens a dialog for a custom label,
 * whose confirm handling lives in OtherLabelShowListener and OtherLabelConfirmListener and works
 * on this row's package-visible fields. A spinner tag of "AUTO_SET_SELECTION" marks a selection
 * made by code, so the next onItemSelected neither notifies the tracker nor reopens the dialog.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.customers.model.EntryType;
import app.customers.model.ImportantDate;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.LabeledEnum;
import com.torderio.marykayandroid.core.ui.MappingConflictTracker;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddImportantDateLayout extends FrameLayout implements MappingConflictTracker.MappingOwner {

    private static final String TAG = AddImportantDateLayout.class.getSimpleName();

    /**
     * Package-visible so OtherLabelConfirmListener can reach the input method service through it.
     */
    Context context;
    Spinner typeSpinner;
    /**
     * Custom label shown for the OTHER type in this row; null when the row has none.
     */
    String otherDateLabel;
    private EditText dateEditText;
    private View removeButton;

    /**
     * List taken from the tracker in initViews; setTypeSpinnerValue walks it to turn a type name
     * into a spinner position.
     */
    private List<LabeledEnum> mappings;
    MappingConflictTracker listener;
    /**
     * currentMapping is the type this row last applied; previousMapping is the value it held
     * before the latest selection event, so cancelling the OTHER dialog can go back to it.
     */
    LabeledEnum currentMapping;
    LabeledEnum previousMapping;

    public AddImportantDateLayout(Context context, MappingConflictTracker listener, String otherDateLabel) {
        super(context);

        this.context = context;
        this.otherDateLabel = otherDateLabel;
        this.listener = listener;
        // The row joins the tracker before initViews asks that same tracker for mappings.
        if (listener != null) {
            listener.addOwner(this);
        }

        initViews();
    }

    /**
     * Handles every spinner selection: it captures the old type, decides whether this selection
     * came from code, and then either opens the OTHER dialog or adjusts the date text and applies
     * the new type.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Saved before anything changes, so the cancel path in showOtherLabelDialog can
            // restore this value.
            previousMapping = currentMapping;
            Enum selectedValue = ((LabeledEnum) parent.getSelectedItem()).getValue();

            boolean notifyListener = true;
            //if we have explicitly disabled notification, capture this and reset our tag
            if ((typeSpinner.getTag() != null) && (typeSpinner.getTag().equals("AUTO_SET_SELECTION"))) {
                notifyListener = false;
            }
            // The tag is cleared on every call, so a tag set by code suppresses exactly one
            // selection event.
            typeSpinner.setTag(null);

            // A user pick of OTHER only opens the dialog. applyTypeSelection is skipped, so
            // currentMapping keeps the old type until the dialog resolves.
            if (notifyListener && (selectedValue == ImportantDate.ImportantDateType.OTHER)) {
                showOtherLabelDialog();
            } else {
                // The text is reshaped only when the type really changes. For example,
                // "03/15/1990" switching to birthday becomes "03/15", and "03/15" switching from
                // birthday becomes 03/15 in the current year.
                if (currentMapping == null || selectedValue != currentMapping.getValue()) {
                    // switched away from birthday: add a year back to the date
                    if (currentMapping != null && currentMapping.getValue() == ImportantDate.ImportantDateType.BIRTHDAY) {
                        resetBirthdayYear();
                    } else if (selectedValue == ImportantDate.ImportantDateType.BIRTHDAY) {
                        // switched to birthday
                        trimBirthdayDate();
                    }
                }
                // notifyListener is false for code-made selections, which keeps the tracker from
                // being asked to refresh in response to its own update.
                applyTypeSelection(parent, selectedValue, notifyListener);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Turns a month/day birthday date into a full date in the current year
     */
    private void resetBirthdayYear() {
        // An empty field is left empty.
        if (dateEditText.getText().toString().trim().length() > 0) {
            // 2012 is a leap year, so 02/29 still parses
            String date = dateEditText.getText().toString().trim() + "/2012";

            Date userDate = null;
            try {
                userDate = ImportantDate.DATE_FORMAT_NUMERIC.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing date", e);
            }
            // If parsing fails, the error is logged and the text stays as it was.
            if (userDate != null) {
                Calendar cal = Calendar.getInstance();
                // The current year is read before setTime overwrites the calendar with the parsed
                // date.
                int year = cal.get(Calendar.YEAR);
                cal.setTime(userDate);
                // use the current year
                cal.set(Calendar.YEAR, year);
                dateEditText.setText(ImportantDate.DATE_FORMAT_NUMERIC.format(cal.getTime()));
            }
        }
    }

    /**
     * Setup order: inflate, find views, fetch mappings, apply any custom OTHER label, attach the
     * adapter, ask the tracker to redistribute, then wire the listeners.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customer_creation_add_important_date, this, true);

        dateEditText = (EditText) this.findViewById(R.id.date_edit_text);
        dateEditText.setHint(getContext().getString(R.string.customer_creation_hint_important_dates));
        typeSpinner = (Spinner) this.findViewById(R.id.date_type_spinner);
        removeButton = this.findViewById(R.id.remove_row_button);

        // Dropdown list setup
        mappings = listener.getUnassignedMappings();

        // The custom label is applied to the fetched entries before they go into the adapter, so a
        // row created with a label shows it at once.
        if (!TextUtils.isEmpty(otherDateLabel)) {
            for (LabeledEnum mapping : mappings) {
                if (mapping.getValue() == ImportantDate.ImportantDateType.OTHER) {
                    mapping.setLabel(otherDateLabel);
                }
            }
        }

        ArrayAdapter<LabeledEnum> adapter = new ArrayAdapter<LabeledEnum>(
                getContext(),
                R.layout.spinner_item,
                mappings
        );

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        // Asks the tracker to push updated lists to every owner, now that this row exists and
        // holds a selection.
        listener.updateOwnerMappings();

        // attach the selection listener on the next cycle
        typeSpinner.post(new Runnable() {
            @Override
            public void run() {
                typeSpinner.setOnItemSelectedListener(itemSelectedListener);
            }
        });

        dateEditText.setOnClickListener(dateClickListener);
        // Without focus, a tap goes to the click listener and opens the picker instead of a
        // keyboard. Disabling long click keeps text from being edited or pasted in directly.
        dateEditText.setFocusable(false);
        dateEditText.setLongClickable(false);

        // Remove row button setup
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeWithAnimation();
            }
        });
    }

    /**
     * Fades the row out. Only when the fade ends is the row taken out of a
     * CustomerFieldLinearLayoutWrapper parent and unregistered from the tracker.
     */
    private void removeWithAnimation() {
        animate()
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getParent() instanceof CustomerFieldLinearLayoutWrapper) {
                            ((CustomerFieldLinearLayoutWrapper) getParent()).removeFieldView(AddImportantDateLayout.this);
                        }
                        if (listener != null) {
                            listener.removeOwner(AddImportantDateLayout.this);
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
     * Removes the year from birthday dates
     */
    private void trimBirthdayDate() {
        if (dateEditText.getText().toString().trim().length() > 0) {
            String currentText = dateEditText.getText().toString().trim();
            int lastSlashIndex = currentText.lastIndexOf('/');
            // Only text whose last slash sits at index 5 (MM/DD/YYYY) is cut to its first five
            // characters. Text already in MM/DD form has its last slash at 2 and is left alone.
            if (lastSlashIndex == 5) { // 01/01/1970, if user entered numeric, then switches to birthday the year slash should remain at 5
                currentText = currentText.substring(0, 5);
                dateEditText.setText(currentText);
            }
        }
    }

    private void showOtherLabelDialog() {
        // Inflate the dialog layout
        LayoutInflater li = LayoutInflater.from(getContext());
        // Inflated with a null parent because the dialog supplies the container through setView.
        View dialogView = li.inflate(R.layout.dialog_date_other_label, null);
        // Create the dialog
        AlertDialog.Builder alertDialog = new AlertDialog
                .Builder(getContext());
        alertDialog.setView(dialogView);

        // Set the existing label
        final EditText labelEditText = dialogView
                .findViewById(R.id.other_date_label_edit_text);
        if (otherDateLabel != null) {
            labelEditText.setText(otherDateLabel);
        }

        // The dialog can't be dismissed by tapping outside, so the user must confirm or cancel.
        // The positive handler is null here and is replaced in OtherLabelShowListener once the
        // dialog shows.
        alertDialog.setCancelable(false)
                .setPositiveButton(getResources()
                        .getString(R.string.customer_create_other_date_label_dialog_confirm_button), null)
                .setNegativeButton(getResources()
                        .getString(R.string.customer_create_other_date_label_dialog_cancel_button)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Cancelling drops the custom label and, using the tag, selects
                                // previousMapping's position again without reopening the dialog or
                                // notifying the tracker.
                                otherDateLabel = null;

                                // reset to the previously selected value
                                ArrayAdapter adapter = ((ArrayAdapter) typeSpinner.getAdapter());
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    if (adapter.getItem(i) != null) {

                                        Enum selectedValue = ((LabeledEnum) adapter.getItem(i)).getValue();

                                        // When previousMapping is null, no position is reselected
                                        // and currentMapping becomes null at the end of this
                                        // handler.
                                        if (previousMapping != null && selectedValue == previousMapping.getValue()) {
                                            typeSpinner.setTag("AUTO_SET_SELECTION");
                                            typeSpinner.setSelection(i);
                                        }
                                    }
                                }
                                currentMapping = previousMapping;
                            }
                        });
        // Create and show dialog
        AlertDialog alertD = alertDialog.create();
        alertD.setOnShowListener(new OtherLabelShowListener(this, alertD, labelEditText));
        alertD.show();
    }

    /**
     * Updates UI to reflect change in user's date type selection
     */
    private void applyTypeSelection(AdapterView<?> parent, Enum selectedValue, boolean notifyListener) {
        // Does nothing when the selected value equals the current one. A type other than OTHER
        // also drops any custom label.
        if (currentMapping == null || selectedValue != currentMapping.getValue()) {

            currentMapping = ((LabeledEnum) parent.getSelectedItem());
            if (currentMapping.getValue() != ImportantDate.ImportantDateType.OTHER) {
                otherDateLabel = null;
            }

            currentMapping = ((LabeledEnum) parent.getSelectedItem());
            // The tracker is notified only for selections the user made.
            if (notifyListener) {
                listener.updateOwnerMappings();
            }
        }
    }

    @Override
    public void setAvailableMappings(List<LabeledEnum> availableMappings) {
        // Each entry is rebuilt as a new LabeledEnum from its value and label, so setLabel calls
        // on this row's items change only these copies. The OTHER copy takes this row's own label
        // when it has one.
        List<LabeledEnum> mappingsCopy = new ArrayList<>(availableMappings.size());
        for (LabeledEnum mapping : availableMappings) {
            LabeledEnum copiedMapping = new LabeledEnum(mapping.getValue(), mapping.toString());
            if (copiedMapping.getValue() == ImportantDate.ImportantDateType.OTHER) {
                if (otherDateLabel != null) {
                    copiedMapping.setLabel(otherDateLabel);
                }
            }

            mappingsCopy.add(copiedMapping);
        }

        ArrayAdapter<LabeledEnum> spinnerAdapter = ((ArrayAdapter) typeSpinner.getAdapter());
        // The adapter is refilled in place rather than replaced.
        spinnerAdapter.clear();
        spinnerAdapter.addAll(mappingsCopy);
        spinnerAdapter.notifyDataSetChanged();
        // confirm any restored selections are still visible
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            if (spinnerAdapter.getItem(i) != null) {
                if (spinnerAdapter.getItem(i) != null) {
                    // The row's current type is selected again under the tag, so the resulting
                    // selection event neither notifies the tracker nor opens the dialog. If that
                    // type is no longer offered, no position is set.
                    if (currentMapping != null && ((LabeledEnum) spinnerAdapter.getItem(i)).getValue() == currentMapping.getValue()) {
                        typeSpinner.setTag("AUTO_SET_SELECTION");
                        typeSpinner.setSelection(i);
                    }
                }
            }
        }
    }

    public EntryType getItemType() {
        return EntryType.IMPORTANT_DATE;
    }

    @Override
    public LabeledEnum getMapping() {
        return (LabeledEnum) typeSpinner.getSelectedItem();
    }

    public String getOtherDateLabel() {
        return otherDateLabel;
    }

    /**
     * Returns the trimmed date text, or "" when the field is absent.
     */
    public String getTextValue() {
        if (dateEditText != null) {
            return dateEditText.getText().toString().trim();
        }

        return "";
    }

    public String getTypeSpinnerValue() {
        if (typeSpinner != null) {
            // Returns the selected enum's toString, which is what the birthday checks in
            // dateClickListener compare against.
            return ((LabeledEnum) typeSpinner.getSelectedItem()).getValue().toString();
        }

        return "";
    }

    /**
     * Opens the date picker, seeded from the current text, and writes the chosen date back in the
     * format that matches the type.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager manager = ((AppCompatActivity) AddImportantDateLayout.this.getContext()).getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();

            Fragment prev = manager.findFragmentByTag("DATE_PICKER_DIALOG_TAG");
            // Any picker fragment left under the same tag is removed in the same transaction, so
            // only one picker is shown.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Calendar month_day_date = Calendar.getInstance();
            // An empty field, or text that fails to parse, leaves the calendar at today's date.
            if (dateEditText.length() > 0) {
                try {
                    // from user in month day format, completed with a placeholder year
                    if (null != currentMapping && currentMapping.getValue() == ImportantDate.ImportantDateType.BIRTHDAY) {
                        // Birthday text holds only month and day, so the leap-year placeholder
                        // year is appended before parsing.
                        month_day_date.setTime(ImportantDate.DATE_FORMAT_NUMERIC.parse(dateEditText.getText().toString() + "/2012"));
                        // from user in numeric format
                    } else {
                        month_day_date.setTime(ImportantDate.DATE_FORMAT_NUMERIC.parse(dateEditText.getText().toString()));
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Error parsing date", e);
                }
            }
            DatePickerDialogFragment frag = null;

            //If selected type is Birthday
            if (getTypeSpinnerValue().equals(ImportantDate.ImportantDateType.BIRTHDAY.toString())) {
                // Birthdays get a month/day picker. Calendar.MONTH is zero-based, so March is
                // passed as "2".
                frag = DatePickerDialogFragment.newMonthDayInstance(
                        Integer.toString(month_day_date.get(Calendar.MONTH)),
                        Integer.toString(month_day_date.get(Calendar.DAY_OF_MONTH)));
            } else {
                frag = DatePickerDialogFragment.newInstance(
                        Integer.toString(month_day_date.get(Calendar.YEAR)),
                        Integer.toString(month_day_date.get(Calendar.MONTH)),
                        Integer.toString(month_day_date.get(Calendar.DAY_OF_MONTH)));
            }

            frag.show(ft, "DATE_PICKER_DIALOG_TAG");
            // The listener is set on the fragment after show is called.
            frag.setListener(new SpinnerDatePickerDialog.DateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // The calendar starts from now and has year, month and day overwritten, so
                    // only the time of day comes from the current moment.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);

                    // If selected Item is Birthday
                    if (getTypeSpinnerValue().equals(ImportantDate.ImportantDateType.BIRTHDAY.toString())) {
                        // Birthdays are written back as month and day only, matching what
                        // trimBirthdayDate produces.
                        dateEditText.setText(ImportantDate.DATE_FORMAT_MONTH_DAY.format(cal.getTime()));
                    } else {
                        dateEditText.setText(ImportantDate.DATE_FORMAT_NUMERIC.format(cal.getTime()));
                    }
                }
            });
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // remember the initial selection if none is stored yet
        if (currentMapping == null) {
            currentMapping = (LabeledEnum) typeSpinner.getSelectedItem();
        }
    }

    public void setOtherDateLabel(String label) {
        otherDateLabel = label;
    }

    public void setTextValue(String value) {
        if (dateEditText != null) {
            dateEditText.setText(value);
        }
    }

    /**
     * Matches the type name against each mapping's enum toString. Setting currentMapping directly
     * means the selection event that follows sees no change, so the date text is not reshaped and
     * the tracker is not notified.
     */
    public void setTypeSpinnerValue(String value) {
        if (typeSpinner != null && mappings != null) {
            int i = 0;
            for (LabeledEnum mapping : mappings) {
                if (mapping.getValue().toString().equals(value)) {
                    // The second argument turns off the selection animation.
                    typeSpinner.setSelection(i, false);
                    currentMapping = mapping;
                }
                i++;
            }
        }
    }
}
