/*
 * Shows one customer's reminders as grouped sections in a RecyclerView, under a customer header.
 * onResume starts a reminder sync and loads the customer. When setVisible runs and needsReload is
 * true, a ListFetchTask is started, and loadListCallback sorts its result into up to five sections
 * for the adapter. Tapping a reminder or the add button opens the editor and sets needsReload, so
 * the list is rebuilt after the next sync. Tablets go through host callbacks, while phones start
 * activities with a fade.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customer.list.ReminderListAdapter;
import app.listener.ItemSelectListener;
import app.listener.ListItem;
import app.customers.model.Customer;
import app.customers.model.CustomerItem;
import app.customers.model.CustomerSection;
import app.order.model.Order;
import app.reminder.model.Reminder;
import app.reminders.sync.ListFetchTask;
import plugin.registry.PluginRegistry;

public class CustomerRemindersFragment extends CustomerBaseFragment {

    private static final String TAG = CustomerRemindersFragment.class.getSimpleName();

    private View progressView;
    private View headerContainer;
    private ImageView headerPhoto;
    private TextView headerInitials;
    private TextView headerName;

    private String customerGuid;
    private RecyclerView remindersView;
    private ReminderListAdapter reminderAdapter;

    private EnvironmentConfig configuration;
    /**
     * Starts true, is cleared once a list has been built, and is set again before the editor
     * opens.
     */
    private boolean needsReload = true;

    /** The heart loading icon. */
    private LoadingIconController loadingIndicator;

    /**
     * On a tablet the host receives 4 and the reminder guid; on a phone an edit activity is
     * started for this customer and reminder.
     */
    private final ItemSelectListener reminderClickListener = new ItemSelectListener() {
        @Override
        public void onCustomerSelected(Reminder reminder) {
            needsReload = true;
            if (isTablet()) {
                host.onItemAction(4, reminder.getReminderGuid());
            } else {
                Intent i = CustomerRemindersCreateActivity.newEditIntent(getActivity(), customerGuid, reminder.getReminderGuid());
                startActivity(i);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    /**
     * Load data callback.
     */
    private final Callback<List<Reminder>, Void> loadListCallback = new SimpleCallback<List<Reminder>, Void>() {

        @Override
        public void onCompletion(String tag, List<Reminder> reminderList) {
            // A result that arrives after the fragment is detached, or a null list, is dropped,
            // and needsReload stays true.
            if (isAdded() && reminderList != null && !isDetached()) {
                needsReload = false;

                String message = "reminderList.size():" + reminderList.size();

                List<CustomerItem> retinolItemList = new ArrayList<>();
                List<CustomerItem> nextRetinolItemList = new ArrayList<>();
                List<CustomerItem> thisWeekReminderList = new ArrayList<>();
                List<CustomerItem> otherReminderList = new ArrayList<>();
                List<CustomerItem> noDueDateReminderList = new ArrayList<>();

                // The checks run in order, so each reminder lands in exactly one group. isCsc
                // reminders come first, then retinol reorders, then reminders with no due date,
                // and the rest are split by days until due.
                for (int i = 0; i < reminderList.size(); i++) {
                    Reminder reminder = reminderList.get(i);
                    if (reminder.isCsc()) {
                        reminder.localizeTitle(getContext());
                        retinolItemList.add(new CustomerItem(reminder));
                    } else if (reminder.isRetinolReorder()) {
                        reminder.localizeTitle(getContext());
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(reminder.getDueDate());
                        // The due date is moved 76 days earlier on the Reminder object itself
                        // before display. For example, a due time at day 100 shows as day 24.
                        cal.add(Calendar.DAY_OF_MONTH, -76);
                        reminder.setDueDate(cal.getTimeInMillis());

                        nextRetinolItemList.add(new CustomerItem(reminder));
                    } else if (!reminder.hasDueDate()) {
                        noDueDateReminderList.add(new CustomerItem(reminder));
                    } else {
                        // Due in 0 to 6 days goes to this week. Overdue (for example -1) and 7 or
                        // more days go to the other group.
                        int daysUntilDue = reminder.getDaysUntilDue(System.currentTimeMillis());
                        if (daysUntilDue < 7 && daysUntilDue > -1) {
                            thisWeekReminderList.add(new CustomerItem(reminder));
                        } else {
                            otherReminderList.add(new CustomerItem(reminder));
                        }
                    }
                }

                List<ListItem> customerItems = new ArrayList<>();

                Customer customer = getCustomerData();
                // The retinol section title shows the customer's retinol start date, formatted
                // with Order.DATE_FORMAT.
                Date retinolStartDate = new Date(customer.getRetinolStartDate());

                // Sections are added in a fixed order, and a group with no items gets no section.
                if (retinolItemList.size() >0 ) {
                    customerItems.add(new CustomerSection(getString(R.string.customer_reminders_retinol_title,
                            Order.DATE_FORMAT.format(retinolStartDate)), retinolItemList));
                }
                if (nextRetinolItemList.size() >0 ) {
                    customerItems.add(new CustomerSection(getString(R.string.customer_reminders_retinol_reorder_title), nextRetinolItemList));
                }
                if (thisWeekReminderList.size() >0 ) {
                    customerItems.add(new CustomerSection(getString(R.string.customer_reminders_this_week), thisWeekReminderList));
                }
                if (otherReminderList.size() > 0 ) {
                    customerItems.add(new CustomerSection(getString(R.string.customer_reminders_other), otherReminderList));
                }
                if (noDueDateReminderList.size() > 0) {
                    customerItems.add(new CustomerSection(getString(R.string.customer_reminders_no_due_date), noDueDateReminderList));
                }

                // With no sections, only the progress view and the loading indicator are turned
                // off; the RecyclerView keeps its current visibility.
                if (customerItems.size() > 0) {
                    reminderAdapter.setItems(customerItems);
                    reminderAdapter.expandAll();
                    progressView.setVisibility(View.GONE);
                    remindersView.setVisibility(View.VISIBLE);
                    loadingIndicator.stop();
                } else {
                    progressView.setVisibility(View.GONE);
                    loadingIndicator.stop();
                }
            }
        }
    };

    /**
     * Only calls navigateHome.
     */
    private void openNewReminder() {
        navigateHome();
    }

    /**
     * The old image is cleared first so another customer's photo cannot stay visible. A photo URL
     * takes priority and is loaded through Picasso, resized to 700 by 700, center-cropped and made
     * circular. Otherwise a non-empty byte array is decoded into a mutable bitmap and made
     * circular. With neither, the view stays empty.
     */
    private void bindHeaderPhoto(Customer customer) {
        headerPhoto.setImageDrawable(null);

        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String customerPhotoUrl = customer.buildPhotoUrl(configuration, getSyncRepository());

            com.squareup.picasso.RequestCreator req = getPicasso().load(customerPhotoUrl);
            req.resize(700, 700);
            req.centerCrop();
            req.transform(new CircleTransform());
            req.into(headerPhoto);
        }  else if (customer.getPhotoByteArray().length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap original = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0,
                    customer.getPhotoByteArray().length, options);

            Bitmap circularBitmap = new CircleTransform().transform(original);
            headerPhoto.setImageBitmap(circularBitmap);
        }
    }

    /**
     * Skipped when the fragment has no activity; otherwise the list for customerGuid goes to
     * loadListCallback.
     */
    private void loadReminders() {
        if (getActivity() != null) {
            ExecutionBuilder callBuilder = AgentHub.prepareWithTag(this, new ListFetchTask(customerGuid));
            callBuilder.onSuccess(loadListCallback);
            callBuilder.setCacheable(true);
            callBuilder.build();
        }
    }

    public static CustomerRemindersFragment newInstance(String customerGuid) {
        Bundle args = new Bundle();
        args.putString("ARG_CUSTOMER_GUID", customerGuid);
        CustomerRemindersFragment fragment = new CustomerRemindersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCustomerLoaded() {
        // Guarded because the customer data may be missing when this runs.
        Customer customer = getCustomerData();
        if (customer != null) {
            headerName.setText(customer.getFullName());
            headerInitials.setText(customer.getInitials());
            bindHeaderPhoto(customer);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("ReminderList");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance.
        customerGuid = (String) getArguments().get("ARG_CUSTOMER_GUID");

        // The resolved configuration is used by bindHeaderPhoto to build the photo URL.
        configuration = (EnvironmentConfig) PluginRegistry.resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.customer_base_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customer_reminders_fragment, container, false);
        // Only phones get the floating add button. It sets needsReload and starts the create
        // activity with section 3.
        if (!isTablet()) {
            getFab().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    needsReload = true;
                    Intent i = CustomerRemindersCreateActivity.newIntentWithSection(getActivity(), customerGuid, 3);
                    startActivity(i);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
        progressView = v.findViewById(R.id.progress_view);
        headerContainer = v.findViewById(R.id.customer_header_container);
        headerPhoto = (ImageView) v.findViewById(R.id.customer_header_photo);
        headerInitials = (TextView) v.findViewById(R.id.customer_header_initials);
        headerName =(TextView) v.findViewById(R.id.customer_header_name);

        remindersView = (RecyclerView) v.findViewById(R.id.reminders_recycler_view);
        remindersView.setHasFixedSize(true);
        LinearLayoutManager l = new LinearLayoutManager(getActivity());
        remindersView.setLayoutManager(l);

        reminderAdapter = new ReminderListAdapter(getSyncRepository().getAuthorGuid(),
                getActivity().getApplicationContext(), reminderClickListener);
        remindersView.setAdapter(reminderAdapter);

        if (isTablet()) {
            headerContainer.setVisibility(View.GONE);
        }

        // The indicator starts with the view and is stopped only by loadListCallback after a list
        // arrives.
        loadingIndicator = LoadingIconController.forView(v.findViewById(R.id.heart_loading_icon));
        loadingIndicator.start();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            // This menu item runs openNewReminder, which navigates home.
            case R.id.customer_profile_home_screen:
                openNewReminder();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sync is started on every resume. The list itself is loaded in
        // setVisible (the end of the reminder sync), and only while needsReload is true.
        syncReminders();
        loadCustomer(customerGuid);
    }

    @Override
    public void setVisible(boolean success) {
        String message = "[onReminderListSyncComplete] success:" + success;
        // Calls super first, then reloads the list only when needsReload is true, so a resume with
        // nothing opened does not rebuild it.
        super.setVisible(success);

        if (needsReload) {
            loadReminders();
        }
    }
}
