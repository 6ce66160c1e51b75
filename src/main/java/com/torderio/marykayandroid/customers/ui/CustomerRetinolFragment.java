/*
 * Lets the user pick, clear and save a customer's retinol start date. The customer guid arrives in
 * the fragment arguments, and the customer is loaded again on every resume. onCustomerLoaded
 * copies the stored date into initialDate and into the read-only date field. The field can change
 * only through the date picker dialog or the remove link, and the Done item turns on once the text
 * differs from initialDate. Saving sends the date as epoch milliseconds, or 0 when the field is
 * empty. The result code and the next screen depend on whether the device is a tablet.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.binding.retinol.RetinolStartDateRequest;
import app.customers.model.Customer;
import app.customers.model.ImportantDate;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Fragment used to add/edit a customer's retinol start date
 */
public class CustomerRetinolFragment extends CustomerBaseFragment {
    private static final String TAG = CustomerRetinolFragment.class.getSimpleName();
    private Customer customer;
    private String initialDate = "";
    private String customerGuid;
    private MenuItem doneMenuItem;
    private EditText startDateField;
    private TextView removeStartDateView;

    /**
     * Becomes true once finishWithResult has run, so onDestroy does not overwrite a result that
     * was already chosen.
     */
    private boolean resultSet = false;

    /**
     * Method to open DatePicker dialog
     */
    private void showDatePicker() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes any picker dialog that is still showing, so only one is shown at a time.
        Fragment prev = fm.findFragmentByTag("DATE_PICKER_DIALOG_TAG");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        Calendar cal = Calendar.getInstance();

        // An empty field opens the picker on today's date; if the text cannot be parsed, the error
        // is logged and today's date is kept.
        if (startDateField.length() > 0) {
            try {
                cal.setTime(ImportantDate.DATE_FORMAT_NUMERIC.parse(startDateField.getText().toString()));
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing date", e);
            }
        }

        // Calendar.MONTH counts from zero, so March is passed as "2"; the dialog gets the year,
        // month and day as strings.
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(Integer.toString(cal.get
                        (Calendar.YEAR)), Integer.toString(cal.get(Calendar.MONTH)), Integer.toString(cal.get(Calendar
                .DAY_OF_MONTH)));

        newFragment.show(ft, "DATE_PICKER_DIALOG_TAG");
        newFragment.setListener(new SpinnerDatePickerDialog.DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The month from the listener also counts from zero, matching Calendar.MONTH; only
                // the date part is formatted into the field.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                startDateField.setText(ImportantDate.DATE_FORMAT_NUMERIC.format(cal.getTime()));
            }
        });
    }

    private View.OnClickListener openDatePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDatePicker();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On a tablet, leaving without a save or a home press still reports RESULT_FIRST_USER to
        // the activity.
        if (!resultSet && isTablet()) {
            finishWithResult(Activity.RESULT_FIRST_USER);
        }
    }

    public static CustomerRetinolFragment newInstance(String customerGuid) {
        Bundle b = new Bundle();
        // Read back under the same key in onCreate.
        b.putString("argCustomerGuid", customerGuid);

        CustomerRetinolFragment customerRetinolFragment = new CustomerRetinolFragment();
        customerRetinolFragment.setArguments(b);

        return customerRetinolFragment;
    }

    @Override
    protected void onCustomerLoaded() {
        customer = getCustomerData();
        // 0 means no start date is stored. In that case the field and initialDate stay empty.
        // A field that no longer matches the loaded date holds an unsaved choice and is kept.
        if (customer.getRetinolStartDate() != 0) {
            // On the first load both strings are empty, so the field gets the loaded date; if the
            // user picked another date before a reload, the two differ and the choice is kept.
            boolean unchanged = startDateField.getText().toString().equals(initialDate);
            initialDate = ImportantDate.DATE_FORMAT_NUMERIC.format(customer.getRetinolStartDate());
            if (unchanged) {
                startDateField.setText(initialDate);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            customerGuid = (String) this.getArguments().get("argCustomerGuid");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops menu items already present before this fragment's own menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.customer_reminder_create_menu, menu);
        menu.findItem(R.id.action_cancel).setVisible(false);
        doneMenuItem = menu.findItem(R.id.action_done);
        // Done stays off until the field's text differs from the loaded date.
        doneMenuItem.setEnabled(false);

        // Uses startDateField, so onCreateView must have run before the menu is created.
        startDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field when a date was stored also enables Done; saving then sends
                // 0.
                if (!s.toString().trim().equals(initialDate)) {
                    doneMenuItem.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.customer_retinol_fragment, container, false);

        startDateField = view.findViewById(R.id.retinol_start_date);
        removeStartDateView = view.findViewById(R.id.remove_retinol_start_date);
        removeStartDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateField.setText("");
            }
        });
        // The field cannot take focus or a long press, so the keyboard never edits it; taps open
        // the picker instead.
        startDateField.setOnClickListener(openDatePickerListener);
        startDateField.setFocusable(false);
        startDateField.setLongClickable(false);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel and the profile-home item navigate home, Done saves, and the Up button reports
        // RESULT_CANCELED before going back.
        switch (item.getItemId()) {
            case R.id.action_cancel:
            case R.id.customer_profile_home_screen:
                navigateHome();
                return true;
            case R.id.action_done:
                saveRetinolStartDate();
                return true;
        case android.R.id.home:
            finishWithResult(Activity.RESULT_CANCELED);
            if (isTablet() && host != null) {
            } else {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveRetinolStartDate() {
        try {
            // 0 is sent when the field is empty, which onCustomerLoaded treats as no stored date.
            long startDate = 0;
            if (!startDateField.getText().toString().isEmpty()) {
                //Capture Analytics
                AnalyticsEvents.logEvent("retinol_start_date");
                String userBirthday = startDateField.getText().toString() + " 00:00";
                // Appending " 00:00" makes the pattern parse to midnight in the device's default
                // time zone, and getTime gives that instant in milliseconds.
                startDate = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(userBirthday).getTime();
            }

            RetinolStartDateRequest request = new RetinolStartDateRequest(customerGuid, startDate);

            // The request is tagged with this fragment, and only a success callback is registered,
            // so the screen stays as it is until saveCallback runs.
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, request);
            builder.onSuccess(saveCallback);
            builder.setCacheable(true);
            builder.build();

        } catch (ParseException e) {
            // If parsing fails, nothing is sent and the error is only logged.
            Log.e(TAG, e.toString());
        }
    }

    private void finishWithResult(int activityResultCode){
        resultSet = true;
        // Requires the fragment to still be attached, because getActivity is used directly.
        Activity activity = getActivity();
        activity.setResult(activityResultCode);
    }

    Callback<Boolean, Void> saveCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onCompletion(String tag, Boolean success) {
            // RESULT_FIRST_USER is set whether or not the save succeeded.
            finishWithResult(Activity.RESULT_FIRST_USER);
            if (success) {
                if (isTablet())
                    host.onItemSelected(11);
                else {
                    // On a phone, a successful save opens the customer profile and finishes this
                    // activity.
                    Intent customerProfileActivity = CustomerProfileActivity.createIntent(getActivity(), customerGuid, 1);
                    getActivity().startActivity(customerProfileActivity);
                    getActivity().finish();
                }
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        // The guid comes from the arguments read in onCreate.
        loadCustomer(customerGuid);
    }
}
