/*
 * Extends the format-only form with start and end dates, customer selection and a guest-orders
 * checkbox, titled by the report type from the arguments. Each pick goes to the host through
 * CustomerSelectionListener, and the host returns the updated request through updateInputs, which
 * redraws every field and re-evaluates the run button. Dates come from a shared
 * DatePickerDialogFragment whose bounds depend on the other chosen date, and customers are chosen
 * in a CustomerListFragment that replaces this one on the back stack. The run button only gets
 * runClickListener once dates, customers (where needed) and format are all set.
 */
package com.torderio.marykayandroid.reports.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.customers.ui.CustomerListFragment;
import com.torderio.marykayandroid.home.ui.HomeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.report.model.ReportRequest;

/**
 * Fragment for filling out inputs required for a specific report
 */
public class ReportInputsFragment extends ReportInputsBaseFragment {

    /**
     * Day-month-year pattern, used only to parse the fixed earliest date in the static block
     * below.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    private int reportType;

    private TextView reportTitleView;
    private TextView startDateView;
    private TextView startDateLabel;
    private TextView endDateView;
    private TextView endDateLabel;
    private TextView selectCustomersLabel;
    private Button runReportButton;
    private CheckBox guestOrdersCheckBox;
    private TextView chooseFormatLabel;
    private TextView formatView;
    /**
     * Lower bound for both date pickers; it stays 0 (the epoch) if parsing fails.
     */
    private static long defaultStartDate;

    static {
        try {
            defaultStartDate = dateFormat.parse("01-01-2010").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The start picker's upper bound is the chosen end date if there is one, otherwise one year
     * from now; its lower bound is always defaultStartDate.
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, 1);
            long maxDate = calendar.getTimeInMillis();
            Date startDate = null;
            Date endDate = null;

            ReportRequest reportInputs = getReportInputs();
            if (reportInputs != null) {
                endDate = getReportInputs().getEndDate();
                startDate = getReportInputs().getStartDate();
            }

            long max = endDate != null ? endDate.getTime() : maxDate;
            DatePickerDialogFragment fragment =
                showDatePicker(startDate, ReportInputsFragment.defaultStartDate, max);
            fragment.setListener(startDateSetListener);

        }
    };

    /**
     * The end picker's lower bound is the chosen start date or defaultStartDate; it preselects the
     * chosen end date or today and allows up to one year from now.
     */
    private View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long min = ReportInputsFragment.defaultStartDate;
            Date startDate = null;
            Date endDate = null;
            ReportRequest reportInputs = getReportInputs();
            if (reportInputs != null) {
                endDate = getReportInputs().getEndDate();
                startDate = getReportInputs().getStartDate();
            }

            long minDate = startDate != null ? startDate.getTime() : min;
            Date date = endDate != null ? endDate : new Date();

            Calendar max = Calendar.getInstance();
            max.add(Calendar.YEAR, 1);
            DatePickerDialogFragment fragment = showDatePicker(date, minDate, max.getTimeInMillis());
            fragment.setListener(endDateSetListener);

        }
    };

    /**
     * The year, zero-based month and day from the picker are cut to midnight, so the start covers
     * the whole chosen day.
     */
    private SpinnerDatePickerDialog.DateSetListener startDateSetListener =
        new SpinnerDatePickerDialog.DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                Calendar calendar = buildCalendar(i, i1, i2);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (getListener() != null) {
                    getListener().onStartDateSelected(calendar.getTime());
                }
                startDateView.setText(formatDate(calendar));
            }
        };

    private SpinnerDatePickerDialog.DateSetListener endDateSetListener =
        new SpinnerDatePickerDialog.DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                Calendar calendar = buildCalendar(i, i1, i2);
                // truncate hour and seconds
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // hack alert: should do 23:59:59 here,
                // but this causes the selected day to be off by one,
                // so I bumped the day by one and set time back 1 millisecond.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // Example: picking 5 March gives 5 March 00:00:00.000, then 6 March 00:00:00.000,
                // and minus 1 ms gives 5 March 23:59:59.999, so the shown label is still the
                // chosen day.
                calendar.add(Calendar.MILLISECOND, -1);
                if (getListener() != null) {
                    getListener().onEndDateSelected(calendar.getTime());
                }
                endDateView.setText(formatDate(calendar));
            }
        };

    /**
     * Goes to the home screen with a fade and finishes the current activity so it is not left
     * behind it.
     */
    private void returnHome() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }

    /**
     * Formats a locale-aware date with year and abbreviated month and no time of day.
     */
    private String formatDate(Calendar calendar) {
        return DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(),
            DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_MONTH);

    }

    /**
     * Starts from the current time, so hour and smaller fields keep the current clock until
     * callers clear them; the month is zero-based, as the picker gives it.
     */
    @NonNull
    private Calendar buildCalendar(int i, int i1, int i2) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, i);
        calendar.set(Calendar.MONTH, i1);
        calendar.set(Calendar.DAY_OF_MONTH, i2);

        return calendar;
    }

    /**
     * Any picker already shown under the same tag is removed in the same back-stack transaction
     * that shows the new one. A null date preselects the first of the current month. The casts
     * require the host to be an AppCompatActivity.
     */
    @NonNull
    private DatePickerDialogFragment showDatePicker(Date date, long min, long max) {
        FragmentTransaction ft =
            ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("DATE_PICKER_DIALOG_REPORT");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        Calendar calendar = Calendar.getInstance();

        DatePickerDialogFragment datePickerDialogFragment;

        if (date == null) {
            datePickerDialogFragment =
                DatePickerDialogFragment
                    .newInstanceWithRangeAndReport(Integer.toString(calendar.get(Calendar.YEAR)),
                        Integer.toString(calendar.get(Calendar.MONTH)), Integer.toString(1), min,
                        max, true);
        } else {
            calendar.setTime(date);
            datePickerDialogFragment = DatePickerDialogFragment
                .newInstanceWithRangeAndReport(Integer.toString(calendar.get(Calendar.YEAR)),
                    Integer.toString(calendar.get(Calendar.MONTH)),
                    Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), min, max, true);
        }

        datePickerDialogFragment.show(ft, "DATE_PICKER_DIALOG_REPORT");
        return datePickerDialogFragment;
    }



    /**
     * Create a new instance for the given report type.
     *
     * @param reportType current report type.
     */
    public static ReportInputsFragment newInstance2(int reportType) {

        // Uses the same "report_type" key as the base newInstance; onCreateView reads it into
        // reportType.
        Bundle bundle = new Bundle();
        bundle.putInt("report_type", reportType);
        ReportInputsFragment fragment = new ReportInputsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appends the customer name to the "selected customers" caption; a null or empty name shows
     * the plain select prompt.
     */
    private void showSelectedCustomers(@NonNull ReportRequest reportInputs) {
        String name = reportInputs.getCustomerName();
        if (!TextUtils.isEmpty(name)) {
            selectCustomersLabel
                .setText(
                    getString(R.string.reports_input_selected_customers) + (" ") + name);
        } else {
            selectCustomersLabel.setText(getString(R.string.reports_input_select_customers));
        }
    }



    /**
     * Assumes the host is a BaseActivity and does nothing if it has no toolbar or no title view in
     * it.
     */
    private void setToolbarTitle() {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        ViewGroup toolBar = baseActivity.getToolbar();
        if (toolBar != null) {
            TextView toolbarTitleView = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            if (toolbarTitleView != null) {
                toolbarTitleView.setText(R.string.reports_page_title);
            }
        }
    }

    /**
     * Report type 0 gives customer sales detail, 1 customer sales summary and 2 inventory detail;
     * any other type gives a blank title.
     */
    private void setTitleText() {
        String title;
        switch (reportType) {
            case 0:
                title = getString(R.string.reports_customer_sales_detail);
                break;
            case 1:
                title = getString(R.string.reports_customer_sales_summary);
                break;
            case 2:
                title = getString(R.string.reports_inventory_detail);
                break;
            default:
                title = "";
                break;
        }
        if (reportTitleView != null) {
            reportTitleView.setText(title);
        }
    }

    /**
     * The inventory report (type 2) hides the customer label; the final updateInputs draws the
     * current request and sets the run button once all views are bound.
     */
    private void setupCustomerSelection() {

        if (reportType == 2) {
            // Hide select customers label for inventory report
            selectCustomersLabel.setVisibility(View.GONE);
        } else {
            selectCustomersLabel.setOnClickListener(selectCustomerClickListener);
        }

        updateInputs(getReportInputs());
    }

    private View.OnClickListener selectCustomerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCustomerChooser();
        }
    };

    /**
     * Show the screen for selecting the customers to be involved in the report.
     *
     */
    private void showCustomerChooser() {
        // With no request, the chooser opens with nothing selected; an include-all request opens
        // it with all selected, and otherwise the saved ids are passed, with an empty list
        // standing in for null.
        CustomerListFragment customerListFragment =
            CustomerListFragment.newInstanceSelectAll(false, 6, 1);
            if (getReportInputs() != null) {
                ArrayList<String> customerIds = getReportInputs().getCustomerGuids();
                if (getReportInputs().isIncludeAllCustomers()) {
                    customerListFragment =
                        CustomerListFragment.newInstanceSelectAll(true, 6, 1);
                } else {
                    if (customerIds == null) {
                        customerIds = new ArrayList<>();
                    }
                    customerListFragment =
                        CustomerListFragment.newInstance(customerIds, 6, 1);
                }
            }

        // Added to the back stack, so pressing back returns to this form.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, customerListFragment, "customer_list_chooser")
            .addToBackStack(null)
            .commit();
    }

    @Override
    protected void updateRunButton() {
        if (getReportInputs() != null) {

            //start date check
            if (getReportInputs().getStartDate() != null) {

            } else {
                runReportButton.setEnabled(false);
                runReportButton.setOnClickListener(null);
                return;
            }
            //end date check
            if (getReportInputs().getEndDate() != null) {

            } else {
                runReportButton.setEnabled(false);
                runReportButton.setOnClickListener(null);
                return;
            }

            //customer check
            if (getReportInputs().getReportType() != 2 && !guestOrdersCheckBox.isChecked() && !getReportInputs().isIncludeAllCustomers() && (getReportInputs().getCustomerGuids() == null || getReportInputs().getCustomerGuids().size() <= 0)) {
                runReportButton.setEnabled(false);
                runReportButton.setOnClickListener(null);
                return;
            }

            //format check
            if (getReportInputs().getFormat() != -1) {

            } else {
                runReportButton.setEnabled(false);
                runReportButton.setOnClickListener(null);
                return;
            }

            runReportButton.setEnabled(true);
            runReportButton.setOnClickListener(runClickListener);
        } else {
            return;
        }

    }

    @Override
    protected void showFormat(@NonNull ReportRequest reportInputs) {
        int format = reportInputs.getFormat();
        if (reportInputs.getFormat() != -1) {
            chooseFormatLabel.setText(getString(R.string.reports_input_format_selected_text));
            formatView.setText(formatLabel(format));
        } else {
            return;
        }
    }

    @Override
    protected void updateInputs(ReportRequest reportInputs) {
        setReportInputs(reportInputs);

        // start and end date are displayed based on report inputs
        if (getReportInputs() != null) {

            if (getReportInputs().getStartDate() != null) {
                startDateLabel.setText(getString(R.string.reports_input_start_date));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(getReportInputs().getStartDate());
                startDateView.setText(formatDate(calendar));
            }

            if (getReportInputs().getEndDate() != null) {
                endDateLabel.setText(getString(R.string.reports_input_end_date));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(getReportInputs().getEndDate());
                endDateView.setText(formatDate(calendar));
            }

            showSelectedCustomers(reportInputs);
            showFormat(reportInputs);
        }

        updateRunButton();
    }

    /**
     * Ignored until a request exists; otherwise it writes the flag and redraws, which re-runs the
     * customer check in updateRunButton.
     */
    private CheckBox.OnCheckedChangeListener guestOrdersCheckedListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (getReportInputs() == null) {
                return;
            }
            getReportInputs().setIncludeGuestOrders(b);
            updateInputs(getReportInputs());
        }
    };



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the menu whose home-screen item onOptionsItemSelected handles.
        inflater.inflate(R.menu.customer_base_menu, menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        if (getArguments() != null) {
            reportType = getArguments().getInt("report_type");
        }

        View view = inflater.inflate(R.layout.report_inputs_fragment, container, false);

        reportTitleView = (TextView) view.findViewById(R.id.reportInputsTitle);
        setTitleText();

        startDateLabel = (TextView) view.findViewById(R.id.reports_inputs_start_date_label);
        startDateView = (TextView) view.findViewById(R.id.reports_inputs_start_date);
        endDateLabel = (TextView) view.findViewById(R.id.reports_inputs_end_date_label);
        endDateView = (TextView) view.findViewById(R.id.reports_inputs_end_date);
        selectCustomersLabel =
            (TextView) view.findViewById(R.id.reports_inputs_select_customers_label);
        chooseFormatLabel = (TextView) view.findViewById(R.id.reports_inputs_choose_format);
        formatView = (TextView) view.findViewById(R.id.reports_inputs_format);
        runReportButton = (Button) view.findViewById(R.id.reports_inputs_run_report);
        guestOrdersCheckBox = (CheckBox) view.findViewById(R.id.guest_orders);

        // show all options for all report types
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.start_date_layout);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(startDateClickListener);

        linearLayout = (LinearLayout) view.findViewById(R.id.end_date_layout);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(endDateClickListener);

        linearLayout = (LinearLayout) view.findViewById(R.id.select_customer_layout);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(selectCustomerClickListener);

        linearLayout = (LinearLayout) view.findViewById(R.id.include_guest_orders_layout);
        linearLayout.setVisibility(View.VISIBLE);

        linearLayout = (LinearLayout) view.findViewById(R.id.chose_format_layout);
        linearLayout.setOnClickListener(formatClickListener);

        guestOrdersCheckBox.setOnCheckedChangeListener(guestOrdersCheckedListener);

        // Runs last because updateInputs and updateRunButton use every view bound above.
        setupCustomerSelection();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and the home-screen item both end in returnHome, which finishes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                // falls through to return home
            case R.id.customer_profile_home_screen:
                returnHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onResume() {
        // Sets the shared toolbar title again each time this fragment returns to the foreground.
        super.onResume();
        setToolbarTitle();
    }
}
