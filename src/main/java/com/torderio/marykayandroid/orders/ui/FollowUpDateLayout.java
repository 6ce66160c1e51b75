/*
 * Shows one follow-up date as a read-only text field with a remove button. Tapping the field opens
 * a date picker dialog seeded with the field's date, or with today; picking a date writes it back
 * using ImportantDate.DATE_FORMAT_NUMERIC and notifies the optional DateChangeListener. The remove
 * button fades the row out and then asks its CustomerFieldLinearLayoutWrapper parent to remove it.
 * getDate and setDate convert between the field text and a Date using that same format, and
 * setEditable turns picking and removal on or off.
 */
package com.torderio.marykayandroid.orders.ui;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.customers.model.ImportantDate;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.customers.ui.views.CustomerFieldLinearLayoutWrapper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Custom layout for a single follow-up date row.
 */
public class FollowUpDateLayout extends FrameLayout {

    private static final String TAG = FollowUpDateLayout.class.getSimpleName();

    private EditText dateEditText;
    private View removeRowButton;
    /**
     * Optional. It is notified only after a date is picked in the dialog, not when setDate is
     * called.
     */
    private DateChangeListener listener;

    public FollowUpDateLayout(Context context) {
        super(context);
        // dateClickListener is set by a field initializer, which runs before this constructor
        // body, so initViews already sees it as non-null.
        initViews();
    }

    /**
     * Inflates layout and setup widgets.
     */
    private void initViews() {

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot set to true makes the row layout a child of this
        // FrameLayout, so the findViewById calls below search it.
        inflater.inflate(R.layout.follow_up_date, this, true);

        // Cache view references
        dateEditText = findViewById(R.id.followup_date_edit_text);
        dateEditText.setHint(getContext().getString(R.string.customer_creation_hint_important_dates));

        removeRowButton = findViewById(R.id.followup_remove_row_button);

        dateEditText.setOnClickListener(dateClickListener);
        // Turning off focus and long click keeps the keyboard and text selection from appearing;
        // the text changes only through the picker or setDate.
        dateEditText.setFocusable(false);
        dateEditText.setLongClickable(false);

        removeRowButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                removeWithAnimation();
            }
        });
    }

    /**
     * The row must live in an AppCompatActivity context, because onClick casts getContext()
     * straight to AppCompatActivity to reach its fragment manager.
     */
    private OnClickListener dateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Any dialog still held under the same tag is removed in the same transaction that
            // shows the new one, so at most one picker is open. addToBackStack lets the back key
            // pop the dialog.
            Fragment previousDialog = fragmentManager.findFragmentByTag("DATE_PICKER_DIALOG_TAG");
            if (previousDialog != null) {
                fragmentTransaction.remove(previousDialog);
            }
            fragmentTransaction.addToBackStack(null);

            Calendar calendar = Calendar.getInstance();
            // An empty field, or text that fails to parse, leaves the calendar at today; a parse
            // failure is only logged.
            if (dateEditText.length() > 0) {
                try {
                    calendar.setTime(ImportantDate.DATE_FORMAT_NUMERIC.parse(dateEditText.getText().toString()));
                } catch (ParseException e) {
                    Log.e(TAG, "Error parsing date", e);
                }
            }

            // Calendar.MONTH is zero-based, so a March date is passed as "2". All three values are
            // sent as strings.
            DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(Integer.toString(
                    calendar.get(Calendar.YEAR)), Integer.toString(calendar.get(Calendar.MONTH)),
                    Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
            fragment.show(fragmentTransaction, "DATE_PICKER_DIALOG_TAG");
            fragment.setListener(new SpinnerDatePickerDialog.DateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Starts from a fresh Calendar, so only the year, month and day come from the
                    // picker, and the remaining fields keep the current time.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    dateEditText.setText(ImportantDate.DATE_FORMAT_NUMERIC.format(calendar.getTime()));
                    // The text is updated first, so the listener can read the new value through
                    // getDate.
                    if (listener != null) {
                        listener.onDateChanged();
                    }
                }
            });
        }
    };

    /**
     * Hides view by alpha's down and removes view from parent after animation ends.
     */
    private void removeWithAnimation() {

        // Fades the row to alpha 0. Removal happens only in onAnimationEnd, so the row keeps its
        // place in the layout until the fade ends.
        animate().alpha(0.f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removes the view only if its parent is still a CustomerFieldLinearLayoutWrapper.
                if (getParent() instanceof CustomerFieldLinearLayoutWrapper) {
                    ((CustomerFieldLinearLayoutWrapper) getParent()).removeFieldView(
                            FollowUpDateLayout.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }


    /**
     * Retrieving follow-up date from dateEditText
     *
     * @return the parsed date, or the current date if parsing fails
     */
    public Date getDate() {
        // Starts as the current time, so an empty field or unparsable text returns now instead of
        // null.
        Date date = new Date(); // current date
        try {
            date = ImportantDate.DATE_FORMAT_NUMERIC.parse(
                    dateEditText.getText().toString());
        } catch (ParseException e) {
            Log.e(TAG, String.format("Error parsing Follow Up Date:%s", e.getMessage()), e);
        }
        return date;
    }


    public void setDate(final Date date) {
        // Uses the same format that getDate parses, and does not notify the listener.
        dateEditText.setText(ImportantDate.DATE_FORMAT_NUMERIC.format(date));
    }

    public void setEditable(boolean editable) {
        // Editable mode reattaches dateClickListener. Read-only mode clears it and hides the
        // remove button, so the row can be neither changed nor deleted.
        if (editable) {
            removeRowButton.setVisibility(View.VISIBLE);
            dateEditText.setOnClickListener(dateClickListener);
        } else {
            removeRowButton.setVisibility(View.GONE);
            dateEditText.setOnClickListener(null);
        }
    }

    public void setListener(DateChangeListener listener) {
        this.listener = listener;
    }

    public interface DateChangeListener {
        void onDateChanged();
    }
}
