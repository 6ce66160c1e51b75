/*
 * Builds a spinner-style date picker dialog inside a DialogFragment. The initial date, mode and
 * optional min/max bounds travel in the arguments Bundle, the date as strings and the bounds as
 * longs. The static factories fill that Bundle only when every date string they take is non-empty.
 * onCreateDialog reads the Bundle back, parses the strings and picks one of three dialog variants
 * by mode: the full date, month and day with the year spinner hidden, or a variant with the day
 * spinner hidden. The listener is kept in a field rather than the Bundle, so setListener must run
 * before the dialog is created.
 */
package com.torderio.marykayandroid.core.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Read only in onCreateDialog and not stored in the arguments, so a fragment the system
     * recreates from its arguments starts with no listener.
     */
    private SpinnerDatePickerDialog.DateSetListener listener;
    /**
     * Overwritten from ARG_MODE in onCreateDialog when arguments exist; without arguments the
     * full-date variant is used.
     */
    private int mode = MODE_YEAR;

    private static final String ARG_YEAR = "ARG_YEAR";
    private static final String ARG_MODE = "ARG_MODE";
    private static final String ARG_MONTH = "ARG_MONTH";
    private static final String ARG_DAY = "ARG_DAY";
    /**
     * ARG_MIN and ARG_MAX hold epoch milliseconds; a missing key reads as -1, and any value not
     * above zero leaves that bound unset.
     */
    private static final String ARG_MAX = "ARG_MAX";
    private static final String ARG_MIN = "ARG_MIN";
    /**
     * Read in onCreateDialog with a default of true; none of the factories in this class store it.
     */
    private static final String ARG_AUTO_MAX = "ARG_AUTO_MAX";
    private static final String ARG_FROM_REPORT = "ARG_FROM_REPORT";

    /**
     * Any mode other than these two selects the day-hidden variant in onCreateDialog, which also
     * forbids dates before now.
     */
    private static final int MODE_YEAR = 1;
    private static final int MODE_MONTH_DAY = 2;

    /**
     * Stores the caller's mode as given, so a value other than MODE_YEAR or MODE_MONTH_DAY yields
     * the day-hidden variant. If year, month or day is null or empty, no arguments are set, and
     * the mode and range are dropped along with the date.
     */
    public static DatePickerDialogFragment newInstanceWithMode(int mode, String year, String month, String day, long minDate, long maxDate) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
            Bundle args = new Bundle();
            args.putString(ARG_YEAR, year);
            args.putInt(ARG_MODE, mode);
            args.putString(ARG_MONTH, month);
            args.putString(ARG_DAY, day);
            args.putLong(ARG_MIN, minDate);
            args.putLong(ARG_MAX, maxDate);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Full-date picker with no bounds; month is parsed as the zero-based index DatePicker expects,
     * so "0" means January.
     */
    public static DatePickerDialogFragment newInstance(String year, String month, String day) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
            Bundle args = new Bundle();
            args.putString(ARG_YEAR, year);
            args.putInt(ARG_MODE, MODE_YEAR);
            args.putString(ARG_MONTH, month);
            args.putString(ARG_DAY, day);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public static DatePickerDialogFragment newInstanceWithRange(String year, String month, String day, long minDate, long maxDate) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
            Bundle args = new Bundle();
            args.putString(ARG_YEAR, year);
            args.putInt(ARG_MODE, MODE_YEAR);
            args.putString(ARG_MONTH, month);
            args.putString(ARG_DAY, day);
            args.putLong(ARG_MIN, minDate);
            args.putLong(ARG_MAX, maxDate);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Passing fromReport as true turns off the one-year maximum that SpinnerDatePickerDialog
     * applies after the first date change.
     */
    public static DatePickerDialogFragment newInstanceWithRangeAndReport(String year, String month, String day, long minDate, long maxDate, boolean fromReport) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
            Bundle args = new Bundle();
            args.putString(ARG_YEAR, year);
            args.putInt(ARG_MODE, MODE_YEAR);
            args.putString(ARG_MONTH, month);
            args.putString(ARG_DAY, day);
            args.putLong(ARG_MIN, minDate);
            args.putLong(ARG_MAX, maxDate);
            args.putBoolean(ARG_FROM_REPORT, fromReport);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Only month and day need to be non-empty here; the stored year is not read back in this mode,
     * because onCreateDialog passes its own literal.
     */
    public static DatePickerDialogFragment newMonthDayInstance(String month, String day) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        // Year must be a leap year for February to allow a 29th day. Pass in 2012
        int year = 2012;
        if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
            Bundle args = new Bundle();
            args.putString(ARG_YEAR, Integer.toString(year));
            args.putInt(ARG_MODE, MODE_MONTH_DAY);
            args.putString(ARG_MONTH, month);
            args.putString(ARG_DAY, day);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void setListener(SpinnerDatePickerDialog.DateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults used when no arguments were set: year 1990, month index 6 (July in DatePicker's
        // zero-based months), day 1, and no bounds.
        int year = 1990, month = 6, day = 1;
        long maxDate = -1, minDate = -1;
        boolean autoMax = true;
        boolean bFromReport = false;

        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt(ARG_MODE);
            // Integer.parseInt throws NumberFormatException on non-numeric text; the factories
            // check only for emptiness.
            year = Integer.parseInt(args.getString(ARG_YEAR));
            month = Integer.parseInt(args.getString(ARG_MONTH));
            day = Integer.parseInt(args.getString(ARG_DAY));
            maxDate = args.getLong(ARG_MAX, -1);
            minDate = args.getLong(ARG_MIN, -1);
            autoMax = args.getBoolean(ARG_AUTO_MAX, true);
            bFromReport = args.getBoolean(ARG_FROM_REPORT, false);
        }

        if (mode == MODE_YEAR) {
            // Only apply autoMax when the calendar is not launched from the report.
            SpinnerDatePickerDialog dialog = new SpinnerDatePickerDialog(getActivity(), listener, year, month, day, !bFromReport && autoMax);
            // The bounds are applied after construction, but when the restrict flag passed above
            // is true, the first date change replaces this maxDate with one year from now.
            if (dialog.getDatePicker() != null) {
                if (maxDate > 0) {
                    dialog.getDatePicker().setMaxDate(maxDate);
                }
                if (minDate > 0) {
                    dialog.getDatePicker().setMinDate(minDate);
                }
            }
            return dialog;
        } else if (mode == MODE_MONTH_DAY) {
            // Uses a literal year and ignores minDate and maxDate, so no bounds apply in this
            // mode.
            return new SpinnerDatePickerDialog(getActivity(), listener, 2012, month, day, autoMax) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // Looks up the platform's own id for the year spinner by name; getIdentifier
                    // returns 0 when no such resource exists, and if the id is missing or not in
                    // this layout the year spinner stays visible.
                    int year_id = getContext().getResources().getIdentifier("android:id/year", null, null);
                    if (year_id != 0) {
                        View yearPicker = this.findViewById(year_id);

                        if (yearPicker != null) {
                            //hidden Year spinner in DatePicker view
                            yearPicker.setVisibility(View.GONE);
                        }
                    }
                }
            };
        } else {
            // Reached for any mode value other than the two constants.
            SpinnerDatePickerDialog dialog = new SpinnerDatePickerDialog(getActivity(), listener, year, month, day, autoMax) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    int day_id = getContext().getResources().getIdentifier("android:id/day", null, null);
                    if (day_id != 0) {
                        View dayPicker = this.findViewById(day_id);

                        if (dayPicker != null) {
                            //hidden Day spinner in DatePicker view
                            dayPicker.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // Uses the current time, so past dates cannot be chosen; this branch ignores the
            // minDate and maxDate arguments.
            dialog.setMinDate(System.currentTimeMillis());
            return dialog;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // DialogFragment builds its dialog before the view, so getDialog() already returns it
        // here; after this call, touches outside the dialog no longer close it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }
}
