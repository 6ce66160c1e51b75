/*
 * Runs a screen for creating or editing one customer reminder, with a title and an optional due
 * date. onCreate picks the mode from the arguments: an empty reminder guid means new, anything
 * else means edit. In edit mode, onResume fetches the reminder, and loadCallback fills the fields
 * and records their original values. The text watchers and the checkbox listener compare the
 * fields against those originals to set change flags, and canSave turns those flags into the Done
 * item's enabled state. Saving and deleting both run an ItemUpdateTask through AgentHub under
 * fixed cache keys, and each result reaches a callback that hides the keyboard and navigates away.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.customers.model.Customer;
import app.customers.model.ImportantDate;
import app.reminder.model.Reminder;
import app.reminders.sync.ItemFetchTask;
import app.reminders.sync.ItemUpdateTask;

public class CustomerRemindersCreateFragment extends CustomerBaseFragment {

    private static final String TAG = CustomerRemindersCreateFragment.class.getSimpleName();

    /**
     * Each key is passed to setCacheKey when its task is built and to getCachedResult in
     * onActivityCreated, so a result that lands while the fragment is being recreated still
     * reaches the matching callback.
     */
    private static final String SAVE_TASK_ID = CustomerRemindersCreateFragment.class.getCanonicalName() +
            ".insertOneTimeAuthentication";
    private static final String DELETE_TASK_ID = CustomerRemindersCreateFragment.class.getCanonicalName() +
            ".deleteOneTimeAuthentication";
    /**
     * Values for mode, which onCreate sets from the arguments.
     */
    private static int MODE_NEW = 1;
    private static int MODE_EDIT = 2;

    /**
     * Baselines taken from the loaded reminder in edit mode: the trimmed field text is compared
     * against them to decide whether anything changed. They stay empty and false until
     * loadCallback runs.
     */
    private String originalTitle = "";
    private String originalDueDate = "";
    private boolean hadDueDate = false;

    private int mode;
    /**
     * In tablet mode, cancel passes this value back to the host. On a phone, a value of -1 makes a
     * successful new save open the reminders list before finishing.
     */
    private int previousSection;
    private String customerGuid;
    private String reminderGuid;
    private Reminder reminder;
    /**
     * Set by finishWithResult so that onDestroy on a tablet does not set a result a second time.
     */
    private boolean resultSet = false;
    private View headerContainer;
    private TextView headerInitials;
    private TextView headerName;
    private EditText titleField;
    private EditText dueDateField;
    private CheckBox dueDateCheckBox;
    private MenuItem doneMenuItem;
    /**
     * Raised by the picker's onDateSet just before it checks the box, so the checkbox listener
     * does not reopen the picker; that listener clears it after every change.
     */
    private boolean dueDateSetByPicker = false;
    private View.OnClickListener dueDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showDatePicker();
        }
    };
    /**
     * At least one of these three must be true, with a non-blank title, for canSave to enable
     * Done.
     */
    private boolean titleChanged = false;
    private boolean dueDateChanged = false;
    private boolean dueDateToggled = false;

    /**
     * Delete callback.
     */
    Callback<Boolean, Void> deleteCallback = new SimpleCallback<Boolean, Void>() {

        @Override
        public void onCompletion(String tag, Boolean status) {
            AgentHub.setDefaultKey(DELETE_TASK_ID);

            hideKeyboard();
            // A false status leaves the screen open. On success a tablet passes 3 to the host, as
            // saveCallback does, and a phone goes back.
            if (status) {
                if (isTablet()) {
                    host.onItemSelected(3);
                } else {
                    getActivity().onBackPressed();

                }
            }
        }
    };

    /**
     * Only the positive button starts the delete. The negative button has no listener, so it just
     * closes the dialog. The task works on the reminder from loadCallback, which is why
     * onOptionsItemSelected calls this only once reminder is set.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.customer_note_delete_confirm_msg)
                .setPositiveButton(getString(R.string.customer_note_delete_confirm_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task result reaches deleteCallback. It is also cached under
                        // DELETE_TASK_ID, so onActivityCreated can deliver it to a recreated
                        // fragment.
                        // Push status 3 marks the reminder deleted; the next reminder sync sends
                        // the delete and removes the row.
                        reminder.setPushStatus(3);
                        ExecutionBuilder builder = AgentHub.prepareWithTag(CustomerRemindersCreateFragment.this, new ItemUpdateTask(reminder, true));
                        builder.onSuccess(deleteCallback);
                        builder.setCacheKey(DELETE_TASK_ID);
                        builder.setCacheable(true);
                        builder.build();
                    }
                })
                .setNegativeButton(getString(R.string.customer_note_delete_cancel_button), null)
                .show();
    }

    /**
     * Any earlier picker with the same tag is removed in the same transaction, so at most one is
     * shown. The picker starts on today's date, or on the date already in the field; if that text
     * does not parse, the error is logged and today is kept.
     */
    private void showDatePicker() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("DATE_PICKER_DIALOG_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final Calendar c = Calendar.getInstance();

        if (dueDateField.length() > 0) {
            try {
                Date date = ImportantDate.DATE_FORMAT_NUMERIC.parse(dueDateField.getText().toString());
                c.setTime(date);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing date", e);
            }
        }

        // The month comes straight from Calendar and so is zero-based: January is passed as "0".
        // All three values are passed as strings.
        DatePickerDialogFragment df =
                DatePickerDialogFragment.newInstance(Integer.toString(c.get(Calendar.YEAR)),
                        Integer.toString(c.get(Calendar.MONTH)),
                        Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
        df.show(ft, "DATE_PICKER_DIALOG_TAG");
        // The Calendar starts from now, so only the year, month and day are replaced before
        // formatting. The flag is raised before setChecked because setChecked calls the listener
        // at once. If the box was already checked, the listener does not fire and the flag stays
        // raised until the next toggle clears it.
        df.setListener(new SpinnerDatePickerDialog.DateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.YEAR, year);
                now.set(Calendar.MONTH, month);
                now.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String date = ImportantDate.DATE_FORMAT_NUMERIC.format(now.getTime());
                dueDateField.setText(date);
                dueDateSetByPicker = true;
                dueDateCheckBox.setChecked(true);
            }
        });
    }

    /**
     * Guarded because it also runs from callbacks and onDestroy, where the view may never have
     * been created.
     */
    private void hideKeyboard() {
        if (titleField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
        }
    }

    /**
     * Fetches the reminder by customer and reminder guid and hands it to loadCallback. The builder
     * is cacheable but, unlike save and delete, sets no cache key.
     */
    private void loadReminder() {
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ItemFetchTask(customerGuid, reminderGuid));
        builder.onSuccess(loadCallback);
        builder.setCacheable(true);
        builder.build();
    }
    /**
     * Callback for the save task.
     */
    Callback<Boolean, Void> saveCallback = new SimpleCallback<Boolean, Void>() {

        // Result code 1 is set even when the save failed. On a phone, after a successful save, a
        // new reminder whose previousSection is -1 first starts the customer's reminders activity,
        // then the current activity finishes in every case.
        @Override
        public void onCompletion(String tag, Boolean status) {
            String message = "onCompletion() success:" + status;

            AgentHub.setDefaultKey(SAVE_TASK_ID);
            hideKeyboard();
            finishWithResult(1);

            if (status) {
                if (isTablet()) {
                    host.onItemSelected(3);
                } else {
                    if (previousSection == -1) {
                        if (mode == MODE_NEW) {
                            Intent i = CustomerRemindersActivity.newIntent(getActivity(), customerGuid);
                            getActivity().startActivity(i);
                        }
                    }
                    getActivity().finish();
                }
            }
        }
    };
    /**
     * A null result is ignored and the fields stay empty. The originals are set before setText, so
     * the watchers compare the new text against them and keep the change flags false. For example,
     * a loaded title "Call" gives titleChanged false.
     */
    private Callback<Reminder, Void> loadCallback = new Callback<Reminder, Void>() {

        @Override
        public void onCompletion(String tag, Reminder result) {
            String message = "onCompletion() " + result;
            if (result != null) {
                reminder = result;
                originalTitle = result.getTitle();

                long dueDate = result.getDueDate();
                // A due date of 0 or less counts as no due date: the date field is left untouched
                // and the box is unchecked.
                if (dueDate > 0) {
                    String dueDateStr = ImportantDate.DATE_FORMAT_NUMERIC.format(dueDate);
                    originalDueDate = dueDateStr;
                    dueDateField.setText(dueDateStr);
                    hadDueDate = true;
                } else {
                    hadDueDate = false;
                }

                // Set after the field text, so in edit mode the checkbox listener sees checked
                // equal to hadDueDate and, with the field already filled, does not open the
                // picker.
                dueDateCheckBox.setChecked(hadDueDate);

                titleField.setText(result.getTitle());
                titleField.requestFocus();
                toggleKeyboard();
            }
        }
    };

    /**
     * Pass an empty or null reminderGuid to create a new reminder; onCreate switches to edit mode
     * only when the guid is non-empty.
     */
    public static CustomerRemindersCreateFragment newInstance(String reminderGuid, String customerGuid, int previousSection) {
        Bundle args = new Bundle();
        args.putString("argReminderGuid", reminderGuid);
        args.putString("argCustomerGuid", customerGuid);
        args.putInt("argPreviousCustomerProfileSection", previousSection);
        CustomerRemindersCreateFragment fragment = new CustomerRemindersCreateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Nothing runs unless validateDueDate passes. A new reminder gets a random UUID, the customer
     * category and push status 1. In edit mode the loaded reminder object itself is changed and
     * marked with push status 2.
     */
    private void saveReminder() {
        if (validateDueDate()) {
            Reminder reminderToSave;

            if (mode == MODE_NEW) {
                reminderToSave = new Reminder();
                reminderToSave.setReminderGuid(UUID.randomUUID().toString());
                reminderToSave.setCustomerGuid(customerGuid);
                reminderToSave.setCategory(Reminder.ReminderCategory.CUSTOMER);
                reminderToSave.setPushStatus(1);
            } else {
                reminderToSave = reminder;
                reminderToSave.setPushStatus(2);
            }
            reminderToSave.setAuthorGuid(getSyncRepository().getAuthorGuid());

            // If the date text does not parse, the stack trace is printed and the due date is left
            // as it was on the object. An unchecked box stores 0, which loadCallback reads back as
            // no due date.
            if (dueDateCheckBox.isChecked()) {
                try {
                    Date dueDate = ImportantDate.DATE_FORMAT_NUMERIC.parse(dueDateField.getText().toString());
                    reminderToSave.setDueDate(dueDate.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                reminderToSave.setDueDate(0);
            }
            reminderToSave.setLastModified(System.currentTimeMillis());
            reminderToSave.setTitle(titleField.getText().toString().trim());

            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ItemUpdateTask(reminderToSave));
            builder.onSuccess(saveCallback);
            builder.setCacheKey(SAVE_TASK_ID);
            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Setting resultSet here stops onDestroy from setting the result again on a tablet.
     */
    private void finishWithResult(int resultCode) {
        resultSet = true;
        getActivity().setResult(resultCode);
    }

    /**
     * Example: in edit mode the title is unchanged, but the box is toggled on from an unchecked
     * start. dueDateToggled is then true and the title is non-blank, so Done is enabled.
     */
    private boolean canSave() {
        // The title check is on the trimmed text.
        return (titleChanged || dueDateChanged || dueDateToggled) && !titleField.getText().toString().trim().isEmpty();
    }

    /**
     * Fails only when the box is checked and the field is empty, and then shows an error dialog. A
     * filled field is not parsed here; saveReminder parses it.
     */
    private boolean validateDueDate() {
        boolean valid = true;

        if (dueDateCheckBox.isChecked() && TextUtils.isEmpty(dueDateField.getText())) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            fragment.setTitle(getString(R.string.customer_reminders_error_dialog_title_failed_to_save));
            fragment.addBodyText(getString(R.string.customer_reminders_error_dialog_title_due_date_must_be_set));
            fragment.setNegativeText(getString(R.string.ok));
            fragment.show(getActivity().getSupportFragmentManager(), "TAG_FAILED_TO_VERIFY_REMINDER");
            valid = false;
        }
        return valid;
    }

    /**
     * The header views are bound only in new mode, in onCreateView. This is safe because onResume
     * loads the customer only when the mode is not edit.
     */
    @Override
    protected void onCustomerLoaded() {
        Customer customer = getCustomerData();
        headerInitials.setText(customer.getInitials());
        headerName.setText(customer.getFullName());
    }

    /**
     * Re-delivers any cached save or delete result to its callback after the fragment is
     * recreated.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AgentHub.getCachedResult(this, SAVE_TASK_ID, saveCallback);
        AgentHub.getCachedResult(this, DELETE_TASK_ID, deleteCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("EditReminder");
        super.onCreate(savedInstanceState);
        // If there are no arguments, mode stays 0 and the guids stay null.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            reminderGuid = (String) getArguments().get("argReminderGuid");
            if (TextUtils.isEmpty(reminderGuid)) {
                mode = MODE_NEW;
            } else {
                mode = MODE_EDIT;
            }
            customerGuid = (String) getArguments().get("argCustomerGuid");
            previousSection = getArguments().getInt("argPreviousCustomerProfileSection");
        }
    }

    /**
     * The menu is cleared first, so only this fragment's items show, and Done starts disabled. The
     * listeners added below use titleField and dueDateField, so onCreateView must already have
     * run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.customer_reminder_create_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_done);
        doneMenuItem.setEnabled(false);

        titleField.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after){}

            public void onTextChanged(CharSequence s, int start,
                    int before, int count){
                // New mode counts any non-blank title as a change. Edit mode compares the trimmed
                // text with originalTitle, so "Call " against "Call" is not a change.
                if (mode == MODE_NEW && s.toString().trim().length() > 0) {
                    titleChanged = true;
                } else if (mode == MODE_EDIT && !s.toString().trim().equals(originalTitle)) {
                    titleChanged = true;
                } else {
                    titleChanged = false;
                }
                doneMenuItem.setEnabled(canSave());
            }
        });

        dueDateField.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after){}

            public void onTextChanged(CharSequence s, int start,
                    int before, int count){
                // Uses the same rule as the title watcher, applied to the due date text and
                // originalDueDate.
                if (mode == MODE_NEW && s.toString().trim().length() > 0) {
                    dueDateChanged = true;
                } else if (mode == MODE_EDIT && !s.toString().trim().equals(originalDueDate)) {
                    dueDateChanged = true;
                } else {
                    dueDateChanged = false;
                }
                doneMenuItem.setEnabled(canSave());
            }
        });

        dueDateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // In edit mode, only a state that differs from hadDueDate counts as a toggle, so
                // checking and then unchecking clears it. In new mode, any change sets it, even
                // unchecking again.
                if (mode == MODE_EDIT) {
                    if (checked != hadDueDate) {
                        dueDateToggled = true;
                    } else {
                        dueDateToggled = false;
                    }
                } else {
                    dueDateToggled = true;
                }
                doneMenuItem.setEnabled(canSave());

                // Checking the box with an empty field opens the picker at once, unless the picker
                // itself checked the box.
                if (checked && TextUtils.isEmpty(dueDateField.getText().toString()) && !dueDateSetByPicker) {
                    showDatePicker();
                }
                dueDateSetByPicker = false;

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customer_reminders_create_fragment, container, false);

        headerContainer = v.findViewById(R.id.customer_header_container);

        titleField = (EditText) v.findViewById(R.id.reminder_title);
        dueDateCheckBox = (CheckBox) v.findViewById(R.id.reminder_enable_due_date);
        dueDateField = (EditText) v.findViewById(R.id.reminder_due_date);
        dueDateField.setOnClickListener(dueDateClickListener);
        // The date field cannot take focus or a long press, so it cannot be typed into; a tap
        // opens the picker through dueDateClickListener.
        dueDateField.setFocusable(false);
        dueDateField.setLongClickable(false);
        // Edit mode hides the customer header and leaves the header fields unbound. New mode binds
        // them, focuses the title and toggles the keyboard.
        if (mode == MODE_EDIT) {
            headerContainer.setVisibility(View.GONE);
            titleField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    titleField.setCursorVisible(true);
                }
            });
        } else {
            headerInitials = (TextView) v.findViewById(R.id.customer_header_initials);
            headerName =(TextView) v.findViewById(R.id.customer_header_name);
            ImageView headerPhoto = (ImageView) v.findViewById(R.id.customer_header_photo);
            titleField.requestFocus();
            toggleKeyboard();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        // On a tablet, a fragment destroyed without any result still reports result code 1.
        if (!resultSet && isTablet()) {
            finishWithResult(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Delete does nothing until a reminder has been loaded, so in new mode it never acts.
            case R.id.action_delete:
                if (reminder != null) {
                    confirmDelete();
                }
                return true;
            case R.id.action_done:
                saveReminder();
                return true;
            case android.R.id.home:
            // Home and cancel both report RESULT_CANCELED. A tablet with a host returns to
            // previousSection; otherwise the activity goes back.
            case R.id.action_cancel:
                hideKeyboard();
                finishWithResult(Activity.RESULT_CANCELED);
                if (isTablet() && host != null) {
                    host.onItemSelected(previousSection);
                } else {
                    getActivity().onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Edit mode loads the reminder until it has been loaded once. Otherwise the customer is
        // loaded to fill the header.
        if (mode == MODE_EDIT) {
            if (reminder == null) {
                loadReminder();
            }
        } else {
            loadCustomer(customerGuid);
        }
    }

}
