/*
 * Wraps a DatePicker inflated from R.layout.date_picker in an AlertDialog with OK and Cancel
 * buttons. OK passes the picked year, zero-based month and day to a DateSetListener. The
 * constructor restyles each NumberPicker found two layouts deep in the picker and registers the
 * dialog as the picker's date-change listener. Each change then goes to updateDate, which moves
 * the picker's maximum to one year after the current time when the restrict flag is set. The
 * picked date is saved to and restored from the instance-state Bundle.
 */
package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;

import java.lang.reflect.Field;
import java.util.Calendar;

public class SpinnerDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {
    private final DatePicker datePicker;
    private final DateSetListener listener;
    private final Calendar calendar;

    /**
     * Lets the calendar-view branch of updateDate clear the title once after a spinner change,
     * rather than on every change.
     */
    private boolean titlePending = true;
    /**
     * Copied from the constructor flag; when true, every date change resets the picker's maximum.
     */
    private boolean maxDateLimited = true;

    public SpinnerDatePickerDialog(Context context, final DateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean shouldRestrictMax) {
        super(context);

        maxDateLimited = shouldRestrictMax;
        this.listener = callBack;

        calendar = Calendar.getInstance();

        datePicker = (DatePicker) LayoutInflater.from(getContext()).inflate(R.layout.date_picker, null);

        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        // Assumes the picker's first child is a LinearLayout whose first child holds only
        // NumberPickers; any other structure throws here.
        LinearLayout linearLayout1 = (LinearLayout) datePicker.getChildAt(0);
        LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getChildAt(0);

        for (int i = 0; i < linearLayout2.getChildCount(); i++) {
            NumberPicker numberPicker = (NumberPicker) linearLayout2.getChildAt(i);
            numberPicker.setClickable(false);
            numberPicker.setLongClickable(false);
            // Swaps the private selection-divider drawable through reflection; the break stops at
            // the first match, and if no such field exists the picker keeps its default divider.
            for(Field f : NumberPicker.class.getDeclaredFields()){
                if(f.getName().equals("mSelectionDivider")){
                    f.setAccessible(true);
                    try {
                        f.set(numberPicker, new ColorDrawable(ContextCompat.getColor(context,R.color.mk_gray04)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        // Button colors are set on show because getButton returns the buttons only once the dialog
        // has been created.
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context,R.color.mk_pink01));
                getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context,R.color.mk_pink01));
            }
        });
        setView(datePicker);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.date_picker_spinner_dialog_button_title_ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.date_picker_spinner_dialog_button_title_cancel), this);

        // Registering this dialog as the listener routes every wheel change to onDateChanged.
        datePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The month passed on is zero-based, as DatePicker reports it; AlertDialog closes
            // itself after the click, so no dismiss call is needed.
            case BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onDateSet(datePicker, datePicker.getYear(),
                            datePicker.getMonth(), datePicker.getDayOfMonth());
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
            default:
                break;
        }
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    public void setMinDate(long minDate) {
        datePicker.setMinDate(minDate);
    }

    private void updateDate(int year, int month, int day) {

        // In spinner mode, each change stores the date and applies the max limit; with the
        // calendar view shown, the title is cleared only once until the next spinner change.
        if (!datePicker.getCalendarViewShown()) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            if (maxDateLimited) {
                // Limit selection to one year from today
                Calendar tempMaxCalendar = Calendar.getInstance();
                // Recomputed from the current time on each change, so the limit first takes effect
                // after the first change, not when the dialog opens.
                tempMaxCalendar.add(Calendar.YEAR, 1);
                datePicker.setMaxDate(tempMaxCalendar.getTimeInMillis());
            }

            setTitle("");
            titlePending = true;
        } else if (titlePending) {
            titlePending = false;
            setTitle("");
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        // Re-initialising with the same values keeps this dialog registered as the listener.
        datePicker.init(year, month, dayOfMonth, this);
        updateDate(year, month, dayOfMonth);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys match those written in onSaveInstanceState; a missing key reads as 0.
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        datePicker.init(year, month, day, this);
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("year", datePicker.getYear());
        state.putInt("month", datePicker.getMonth());
        state.putInt("day", datePicker.getDayOfMonth());
        return state;
    }

    public interface DateSetListener {
        void onDateSet(DatePicker datePicker, int year, int month, int day);
    }
}
