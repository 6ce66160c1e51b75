/*
 * Shows the customer list in a RecyclerView and handles what is done from it: loading, filtering,
 * sorting and multi-selection, plus bulk actions on the selection (tags, SMS, email, archive,
 * unarchive) and, depending on the mode argument, notes, reminders or orders for a single
 * customer. The factory methods pack mode, sortType, filters and resultCode into arguments that
 * restoreArguments reads back. onResume rebuilds the header and toolbar and calls loadCustomers,
 * whose ListFetchTask result reaches customersLoadedCallback; that callback fills the adapter and
 * chooses between the list and two empty states. Background work runs through AgentHub with this
 * fragment as tag, and the tag and archive tasks cache their results under fixed keys that
 * onActivityCreated looks up again. The inner adapter holds the customers and selected indices and
 * reads the fragment's mode, sortType, archived and actionMode fields.
 */
package com.torderio.marykayandroid.customers.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.catalog.ui.CatalogFragment;
import com.torderio.marykayandroid.catalog.ui.CatalogItemDetailsActivity;
import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.TagListDialog;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.squareup.picasso.RequestCreator;

import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import plugin.registry.PluginRegistry;
import app.auth.model2.UserProfile;
import app.session.AppSession;
import app.customer.controller.CustomerCreationUriHandler;
import app.customer.controller.CustomerProfileUriHandler;
import app.customers.model.Customer;
import app.customers.model.CustomerListFilter;
import app.sync.customers.CustomerOverwriteTask;
import app.sync.customers.ListFetchTask;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.account.task.CreateOrderTask;
import app.db.tag.models.Tag;
import app.db.tag.models.TagListener;
import app.tasks.ItemsVerifyTask;
import app.util.misc.IntentUtils;
import app.net.util.ConnectivityUtil;
import app.prefs.AppPreferences;
import agent.callback.SimpleCallback;
import agent.callback.Callback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.base.ServiceLocator;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Create an instance of this fragment using {@link CustomerListFragment2#newInstance} or {@link
 * CustomerListFragment2#newInstanceFromCatalog} factory methods.
 */
public class CustomerListFragment2 extends BaseFragment {

    /**
     * Log tag, used when registering the telephony listener fails in onCreate.
     */
    private static final String TAG = CustomerListFragment2.class.getSimpleName();
    /**
     * Cache key for the tag-linking task, prefixed with the canonical class name so it stays
     * distinct from keys built elsewhere; onActivityCreated uses it to look up a cached result for
     * tagUpdateCallback.
     */
    private static final String LINK_TAGS_AUTH_KEY =
            CustomerListFragment2.class.getCanonicalName() + ".linkTagsToCustomersOneTimeAuthentication";
    /**
     * Cache key for the archive and unarchive task, built the same way; onActivityCreated uses it
     * to look up a cached result for archiveResultCallback.
     */
    private static final String ARCHIVE_AUTH_KEY =
            CustomerListFragment2.class.getCanonicalName() + ".updateCustomerListIsArchivedOneTimeAuthentication";
    /**
     * Formats a date as the full month name in the app locale; updateFilterHeader passes it
     * today's date for the birthday and anniversary header texts.
     */
    private static final SimpleDateFormat MONTH_FORMAT =
            new SimpleDateFormat("MMMM", TordeRioApplication.getLocale());

    /**
     * When true, onResume sends the SMS to the current selection once and then clears the flag.
     */
    private boolean pendingSmsCheck;
    /**
     * Active filters passed to every ListFetchTask. After initFilters it contains a filter built
     * with 5, and that filter's includeInactive flag marks the archived view.
     */
    protected ArrayList<CustomerListFilter> filters;
    private RecyclerView recyclerView;
    private CustomerListAdapter adapter;

    /**
     * Captured in onCreateOptionsMenu and null before that, which is why each visibility helper
     * checks it first.
     */
    private Menu menu;
    private StickyHeaderDecoration stickyDecoration;
    /**
     * Resolved in onCreate and passed to Customer.buildPhotoUrl when a row has a photo URL.
     */
    private EnvironmentConfig configController;

    /**
     * Contextual bar shown while rows are selected; it stays null if selection mode started
     * without a support action bar, so every title update checks it.
     */
    private ActionMode actionMode;
    /**
     * Tablets send toolbar actions to this listener rather than opening CustomerActionActivity;
     * while it is null, a tablet ignores those actions.
     */
    private CustomerListCallbacks.CustomerListListener actionListener;
    /**
     * Started by resetViews and stopped only when a non-null list reaches customersLoadedCallback.
     */
    private LoadingIconController loadingIcon;

    private View progressView;
    /**
     * emptyStateContainer is shown for an empty filtered or archived list, and emptyStateView
     * holds the create-customer card shown when the plain list is empty.
     */
    private View emptyStateContainer;
    private View emptyStateView;
    private View filterContainer;
    private TextView filterTitle;

    private TextView sortTitle;
    private PhoneSignalListener phoneListener;
    /**
     * Result code from the arguments. startCustomerAction treats Activity.RESULT_OK (-1) as having
     * come from the catalog.
     */
    private int resultCode;
    // 1 while the phone is in service, 2 otherwise.
    private int serviceState = 2;
    /**
     * pendingReload and loadingInProgress together gate loadCustomers, which drops a request while
     * either is true. A background load sets loadingInProgress. setLoading clears it but sets
     * pendingReload, and setCreateEnabled clears pendingReload and loads again.
     */
    private boolean pendingReload = false;
    private boolean loadingInProgress = false;
    /**
     * True in the archived view. It switches the toolbar title and home icon, the context menu
     * items, what a row tap does, and which empty state is shown.
     */
    private boolean archived = false;
    /**
     * Mode number from the arguments. Mode 2 and mode 3 open note or reminder creation for the
     * tapped customer, 4 starts an order, 6 makes a single tap select, and 1 opens the profile and
     * shows the first long-press hint.
     */
    private int mode = 1;

    /**
     * Sorts 1 and 2 get letter section headers (last name and first name in the adapter); any
     * other value turns the headers off and shows the sort title.
     */
    private int sortType = 1;
    /**
     * Read from argFromCatalog. When true, the order sheet fills TordeRioApplication.currentOrder
     * for the tapped customer instead of creating a new sales ticket.
     */
    private boolean fromCatalog = false;
    /**
     * Set by onActivityResult for request 1111 and used once by updateFilterHeader, which scrolls
     * to the first row and clears it.
     */
    private boolean scrollToTop;
    /**
     * Change it only through setSelectionMode, which keeps the action mode in step with this flag.
     */
    private boolean selectionMode = false;
    /**
     * When true, each new load selects every row. toggleSelection recomputes it as selected count
     * equal to row count, and the clear-filters button resets it to false.
     */
    protected boolean selectAll;

    /**
     * Receives the ItemsVerifyTask result, either directly or from the cached lookup in
     * onActivityCreated. Only a true result ends selection mode and reloads in the foreground;
     * false leaves the selection and list as they are.
     */
    private Callback<Boolean, Void> tagUpdateCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String tag, Boolean result) {
            AgentHub.setDefaultKey(LINK_TAGS_AUTH_KEY);

            if (result) {
                setSelectionMode(false);
                loadCustomers(false);
            }
        }
    };

    /**
     * Below API 17 it reads the airplane-mode flag from Settings.System; from 17 on it reads
     * Settings.Global, where the setting lives. A missing value defaults to 0 (off). The SMS
     * action combines this with serviceState to decide whether to warn about signal.
     */
    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Handles a ListFetchTask result. Selection is carried over by GUID rather than position
     * because the new list can order rows differently: selected customers are read from the old
     * list, the list is swapped, then their GUIDs are matched in the new one. A null result is
     * ignored completely, so the loading icon keeps running.
     */
    private Callback<List<Customer>, Void> customersLoadedCallback = new SimpleCallback<List<Customer>, Void>() {
        @Override
        public void onResult(String tag, List<Customer> result) {
            if (result != null) {
                // Hidden first so that it comes back only when loadArchivedCount finds archived
                // customers behind an empty plain list.
                setArchivedMenuItemVisible(false);

                // Only assigned and read under the same isSelectionMode check, so the loop below
                // never sees it null.
                List<Customer> restored = null;

                if (isSelectionMode()) {
                    restored = adapter.getSelectedCustomers();
                }

                // Swaps the list; the selected indices still refer to the old rows until
                // clearSelection runs just below.
                adapter.customers = result;

                if (isSelectionMode()) {
                    List<String> guids = new ArrayList<>();

                    for (Customer customer : restored) {
                        guids.add(customer.getCustomerGuid());
                    }

                    adapter.clearSelection();
                    adapter.restoreSelection(guids);
                }

                // Runs after the GUID restore, so with selectAll set every row of the new list
                // ends up selected, whatever was selected before.
                if (selectAll) {
                    adapter.selectAllCustomers();
                }

                // A single full refresh covers both the new rows and the restored selection
                // highlights.
                adapter.notifyDataSetChanged();

                onDataChanged();

                // Three outcomes. Empty with a visible filter header or in the archived view: show
                // emptyStateContainer and keep the menu so filters can be changed. Empty
                // otherwise: show the create-customer card, hide the menu and check for archived
                // customers. Non-empty: show the list.
                if (result.size() == 0 && (filterTitle.getVisibility() == View.VISIBLE
                        || archived)) {
                    // Animated only when the view is not already visible, so a repeated empty
                    // result does not replay the 300 ms fade.
                    if (emptyStateContainer.getVisibility() != View.VISIBLE) {
                        UiUtils.fadeOutViews(300, emptyStateContainer, recyclerView, progressView);
                    }

                    setMenuItemsVisible(true);
                }
                else if (result.size() == 0) {
                    if (emptyStateView.getVisibility() != View.VISIBLE) {
                        UiUtils.fadeOutViews(300, emptyStateView, recyclerView, progressView);
                    }

                    notifyHostPause();
                    setMenuItemsVisible(false);
                    // Lets the archived-customers overflow item reappear even though the plain
                    // list has nothing to show.
                    loadArchivedCount();
                }
                else {
                    if (mode == 1) {
                        notifyHostPause();
                    }
                    else {
                        notifyHostResume();
                    }

                    // Cross-fades from the progress view only if the list is hidden. Sticky
                    // headers are invalidated once the animation ends, so they are rebuilt against
                    // the list that is now visible.
                    if (recyclerView.getVisibility() != View.VISIBLE) {
                        UiUtils.crossFade(300, recyclerView, progressView,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (stickyDecoration != null) {
                                            stickyDecoration.invalidateHeaders();
                                        }
                                    }
                                });
                    }

                    setMenuItemsVisible(true);
                }

                loadingIcon.stop();
            }
        }
    };

    /**
     * Result of loadArchivedCount. Any non-empty list shows the archived-customers overflow item;
     * an empty or null result leaves it hidden.
     */
    private Callback<List<Customer>, Void> archivedCountCallback = new SimpleCallback<List<Customer>, Void>() {
        @Override
        public void onResult(String tag, List<Customer> result) {
            if (result != null &&
                    result.size() > 0) {
                setArchivedMenuItemVisible(true);
            }
        }
    };

    /**
     * Receives the CustomerOverwriteTask result, directly or from the cached lookup in
     * onActivityCreated. Whatever the Boolean, it ends selection mode and reloads with background
     * true, which also starts a sync.
     */
    private Callback<Boolean, Void> archiveResultCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String tag, Boolean result) {
            AgentHub.setDefaultKey(ARCHIVE_AUTH_KEY);

            setSelectionMode(false);
            loadCustomers(true);
        }
    };

    /**
     * Sets loadingInProgress before syncCustomers starts, so later loadCustomers calls are dropped
     * until setLoading clears the flag.
     */
    private void markLoadingStarted() {
        loadingInProgress = true;

        syncCustomers();
    }

    /**
     * Starts a ListFetchTask with the current sortType and filters and routes its list to
     * customersLoadedCallback. Returns at once while pendingReload or loadingInProgress is set.
     * With background true it first marks loading and starts a sync; the fetch still runs in the
     * same call, so local data appears without waiting. With no activity attached nothing is
     * fetched, although a background call has already marked loading.
     */
    private synchronized void loadCustomers(boolean background) {
        if (pendingReload ||
                loadingInProgress) {
            return;
        }

        if (background) {
            markLoadingStarted();
        }

        Context context = getActivity();

        if (context != null) {
            ExecutionBuilder loader = AgentHub.prepareWithTag(this,
                    new ListFetchTask(context.getApplicationContext(), sortType, filters));

            loader.onSuccess(customersLoadedCallback);
            loader.setCacheable(true);

            loader.build();
        }
    }

    /**
     * On first use it only shows the explanation dialog, which clears the first-use flag and calls
     * back here. Otherwise it joins the non-empty numbers of the selected customers, each followed
     * by ", ": numbers 111 and 222 give "111, 222, ". Customers without a number are left out
     * without notice.
     */
    private void sendSmsToSelected() {
        if (AppPreferences.isFirstSmsUsage(getActivity())) {
            showFirstTimeSmsDialog();
        }
        else {
            List<Customer> selected = adapter.getSelectedCustomers();
            StringBuilder builder = new StringBuilder();

            for (Customer customer : selected) {
                if (!TextUtils.isEmpty(customer.getCustomerNumber())) {
                    builder.append(customer.getCustomerNumber()).append(", ");
                }
            }

            openSmsComposer(builder.toString());
        }
    }

    /**
     * Packs the keys that restoreArguments reads. argFromCatalog is not written, so fromCatalog
     * falls back to false.
     */
    public static CustomerListFragment2 newInstance(int mode, int sortType,
                                                    ArrayList<CustomerListFilter> filters,
                                                    int resultCode) {
        Bundle args = new Bundle();
        args.putInt("argSort", sortType);
        args.putParcelableArrayList("argFilter", filters);
        args.putInt("mode", mode);
        args.putInt("argResultCode", resultCode);

        CustomerListFragment2 fragment = new CustomerListFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same keys as newInstance plus argFromCatalog, which makes the order sheet reuse
     * TordeRioApplication.currentOrder instead of creating a ticket.
     */
    public static CustomerListFragment2 newInstanceFromCatalog(int mode, boolean fromCatalog, int sortType,
                                                               ArrayList<CustomerListFilter> filters, int resultCode) {
        Bundle args = new Bundle();
        args.putBoolean("argFromCatalog", fromCatalog);
        args.putInt("argSort", sortType);
        args.putParcelableArrayList("argFilter", filters);
        args.putInt("mode", mode);
        args.putInt("argResultCode", resultCode);

        CustomerListFragment2 fragment = new CustomerListFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an smsto: URI with the URI-encoded recipient list and starts it only if some activity
     * can handle the intent; otherwise it shows an error dialog. A null list does nothing, while
     * an empty string still opens the composer with no recipients.
     */
    private void openSmsComposer(String recipients) {
        if (recipients == null) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(recipients)));

        if (IntentUtils.canResolve(getContext().getApplicationContext(), sendIntent)) {
            startActivity(sendIntent);
        }
        else {
            showSimpleError(getString(R.string.customer_profile_sms_not_available_error_dialog_message),
                    "TAG_SMS_ERROR_DIALOG");
        }
    }

    /**
     * Edits each selected customer's tag list in memory, removing first and then adding, so a tag
     * that appears in both lists ends up present. It then runs ItemsVerifyTask on those customers,
     * with the result sent to tagUpdateCallback and cached under LINK_TAGS_AUTH_KEY.
     */
    private void applyTagChanges(List<Tag> added,
                                 List<Tag> removed) {
        List<Customer> selected = adapter.getSelectedCustomers();

        for (Customer customer : selected) {
            customer.getTags().removeAll(removed);
            customer.getTags().addAll(added);
        }

        ExecutionBuilder linker = AgentHub.prepareWithTag(this,
                new ItemsVerifyTask(selected));

        linker.onSuccess(tagUpdateCallback);
        linker.setCacheKey(LINK_TAGS_AUTH_KEY);
        linker.setCacheable(true);

        linker.build();
    }

    /**
     * Turns each customer into a map with the keys customerGuid, firstName, lastName and email,
     * hands the list to CustomerEmailActivity, and replaces the transition with a plain fade.
     */
    private void emailCustomers(List<Customer> customers) {
        ArrayList<Map> customerData = new ArrayList<>();

        for (Customer customer : customers) {
            Map<String, String> data = new HashMap<>();

            data.put("customerGuid", customer.getCustomerGuid());
            data.put("firstName", customer.getFirstName());
            data.put("lastName", customer.getLastName());
            data.put("email", customer.getEmailAddress());
            customerData.add(data);
        }

        startActivity(CustomerEmailActivity.createIntent(getActivity(), customerData));
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Returns the list to its defaults for the given archived flag: loading state, header hidden,
     * sort 1 and a fresh filter list. Every mode except 6 gets one filter built with 5 carrying
     * the archived flag; in mode 6 the list stays empty, so archived is set but sent in no filter.
     * Ends with a foreground load, which is dropped while a load is marked in progress.
     */
    private void resetList(boolean archived) {
        resetViews();
        hideFilterViews();

        this.archived = archived;
        sortType = 1;
        filters = new ArrayList<>();

        if (mode == 6) {
            mode = 6;
        }
        else {
            CustomerListFilter filter = new CustomerListFilter(5);

            filter.setIncludeInactive(archived);
            filters.add(filter);
        }

        updateToolbar();
        updateFilterHeader();
        loadCustomers(false);
    }

    /**
     * Uses the selection size to choose the plural title and message. On confirm the selection is
     * read again rather than reused, so it matches the adapter at that moment; cancel only
     * dismisses.
     */
    private void showArchiveDialog() {
        final int count = adapter.getSelectedCustomers().size();
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setTitle(
                getResources().getQuantityString(R.plurals.customer_list_archive_customers_confirmation_dialog_title,
                        count));
        dialog.addBodyText(
                getResources().getQuantityString(R.plurals.customer_list_archive_customers_confirmation_dialog_message,
                        count));
        dialog.setPositiveText(
                getString(R.string.customer_list_archive_customers_confirmation_dialog_archive));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    archiveCustomers(adapter.getSelectedCustomers(), true);
                }

                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "archiveCustomersDialogFrag");
    }

    /**
     * Shown when the consultant profile is blocked from ordering; OK only dismisses, and no order
     * is created.
     */
    private void showIneligibleCdsDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setTitle(getString(R.string.block_from_ordering_title));
        dialog.addBodyText(getString(R.string.block_from_ordering_body));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "ineligibleForCdsDialogFrag");
    }

    /**
     * Clears the first-use flag before showing the dialog, so the sendSmsToSelected call made on
     * dismiss takes the sending branch instead of opening this dialog again.
     */
    private void showFirstTimeSmsDialog() {
        AppPreferences.setFirstSmsUsage(getActivity(), false);

        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.addBodyText(getString(R.string.sms_first_usage_message, getString(R.string.app_name)));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
                sendSmsToSelected();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "firstTimeSmsDialogFrag");
    }

    /**
     * Shown for a CDS order when the profile is not both trial and active. It uses the same
     * fragment tag as showIneligibleCdsDialog.
     */
    private void showNewOrderIneligibleDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setTitle(getString(R.string.new_order_ineligible_for_cds_dialog_title));
        dialog.addBodyText(getString(R.string.new_order_ineligible_for_cds_dialog_body));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "ineligibleForCdsDialogFrag");
    }

    /**
     * Does nothing before the menu exists or when the item is missing from it.
     */
    private void setArchivedMenuItemVisible(boolean visible) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_overflow_archived_customers);

            if (menuItem != null) {
                menuItem.setVisible(visible);
            }
        }
    }

    /**
     * Puts the screen into its loading state: menu hidden, loading icon running, progress view
     * fully opaque, and the list and both empty states gone. customersLoadedCallback later
     * animates out of this state.
     */
    private void resetViews() {
        setMenuItemsVisible(false);
        loadingIcon.start();
        progressView.setAlpha(1.0F);
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyStateContainer.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.GONE);
    }

    /**
     * Removes any earlier tag dialog in the same transaction before showing a new one, then counts
     * for each tag label how many selected customers carry it. With three customers selected, a
     * label on all three becomes ENABLED and a label on one becomes PARTIALLY_ENABLED; a label on
     * none is absent. Counting is by label, so distinct Tag objects with the same label are
     * counted together.
     */
    private void showTagDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("tagListDialogFrag");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        List<Customer> customers = adapter.getSelectedCustomers();
        int selectedCount = customers.size();
        Map<String, Integer> countMap = new HashMap<>();

        for (int i = 0; i < selectedCount; i++) {
            Customer customer = customers.get(i);
            List<Tag> tags = customer.getTags();

            // The first customer seeds the counts at 1; each later customer increments known
            // labels and adds new ones.
            if (i == 0) {
                for (int j = 0; j < tags.size(); j++) {
                    countMap.put(tags.get(j).getLabel(), 1);
                }
            }
            else {
                for (int j = 0; j < tags.size(); j++) {
                    Tag tag = tags.get(j);

                    if (countMap.containsKey(tag.getLabel())) {
                        countMap.put(tag.getLabel(), countMap.get(tag.getLabel()) + 1);
                    }
                    else {
                        countMap.put(tag.getLabel(), 1);
                    }
                }
            }
        }

        // Tags shared by every selected customer are enabled, the rest partially enabled.
        Map<String, Tag.PushState> tags = new HashMap<>();
        // Each entry is removed as it is read, so countMap is empty once the loop ends.
        Iterator<Map.Entry<String, Integer>> it = countMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Integer> pair = it.next();

            if ((int) pair.getValue() == selectedCount) {
                tags.put(pair.getKey(), Tag.PushState.ENABLED);
            }
            else {
                tags.put(pair.getKey(), Tag.PushState.PARTIALLY_ENABLED);
            }

            it.remove();
        }

        // The selection callback is attached right after show; its added and removed lists go to
        // applyTagChanges.
        TagListDialog f = TagListDialog.newInstance(tags, true);

        f.show(ft, "tagListDialogFrag");

        f.setSelectionCallback(new TagListener() {
            @Override
            public void onTagsChanged(List<Tag> added,
                                      List<Tag> removed) {
                applyTagChanges(added, removed);
            }
        });
    }

    /**
     * Counterpart of showArchiveDialog for the archived view: confirming sends the current
     * selection to archiveCustomers with false, which restores the customers.
     */
    private void showUnarchiveDialog() {
        final int count = adapter.getSelectedCustomers().size();
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setTitle(getResources().getQuantityString(
                R.plurals.customer_list_unarchive_customers_confirmation_dialog_title,
                count));
        dialog.addBodyText(getResources().getQuantityString(
                R.plurals.customer_list_unarchive_customers_confirmation_dialog_message,
                count));
        dialog.setPositiveText(getString(
                R.string.customer_list_unarchive_customers_confirmation_dialog_archive));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    archiveCustomers(adapter.getSelectedCustomers(), false);
                }

                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "unarchiveCustomersDialogFrag");
    }

    /**
     * Shown when an SMS is blocked by no service or airplane mode, and also when email is chosen
     * without a network connection.
     */
    private void showWeakSignalDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.addBodyText(getString(R.string.weak_signal_dialog_message));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "weakSignalDialogFrag");
    }

    /**
     * When shouldApplyFilters allows, makes sure filters contains a filter built with 5. If one
     * exists, its includeInactive flag sets archived (the last such filter wins); if none exists,
     * one with includeInactive false is appended and archived keeps its value. filters must not be
     * null.
     */
    private void initFilters() {
        if (shouldApplyFilters()) {
            boolean addNew = true;

            for (int i = 0; i < filters.size(); i++) {
                CustomerListFilter filter = filters.get(i);

                if (filter.getLimit() == 5) {
                    archived = filter.isIncludeInactive();
                    addNew = false;
                }
            }

            if (addNew) {
                CustomerListFilter filter =
                        new CustomerListFilter(5);

                filter.setIncludeInactive(false);
                filters.add(filter);
            }
        }
    }

    /**
     * Requires the host to be a BaseActivity. Archived view: archived title and a close icon as
     * home indicator. Otherwise: the list title in mode 1, the choose-customer title in other
     * modes, and setHomeAsUpIndicator(0) to go back to the theme's default up icon.
     */
    private void updateToolbar() {
        ViewGroup tb = ((BaseActivity) getActivity()).getToolbar();

        if (tb != null) {
            TextView title = tb.findViewById(R.id.tool_bar_title);

            if (archived) {
                if (title != null) {
                    title.setText(R.string.customer_list_page_title_archived);
                }

                ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

                if (ab != null) {
                    ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                }
            }
            else {
                if (title != null) {
                    if (mode == 1) {
                        title.setText(R.string.customer_list_page_title);
                    }
                    else {
                        title.setText(getResources().getString(R.string.customer_list_choose_customer_title));
                    }
                }

                ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

                if (ab != null) {
                    ab.setHomeAsUpIndicator(0);
                }
            }
        }
    }

    /**
     * Runs CustomerOverwriteTask with the flag (true archives, false restores). The result goes to
     * archiveResultCallback and is cached under ARCHIVE_AUTH_KEY.
     */
    private void archiveCustomers(List<Customer> customers, boolean archive) {
        ExecutionBuilder executor = AgentHub.prepareWithTag(this,
                new CustomerOverwriteTask(customers, archive));

        executor.onSuccess(archiveResultCallback);
        executor.setCacheKey(ARCHIVE_AUTH_KEY);
        executor.setCacheable(true);

        executor.build();
    }

    /**
     * Rebuilds the header bar from scratch. It hides the bar, then writes the filter title
     * followed by one part for each recognised filter, joined by ", ", logging an analytics event
     * for each. A tag filter with no tags, or a filter of another type, adds nothing and does not
     * count toward showing the header. It then sets whether section headers apply, shows the sort
     * title for any sort except 1, and uses up scrollToTop.
     */
    private void updateFilterHeader() {
        hideFilterViews();

        Date today = new Date();

        if (filters != null) {
            boolean showHeader = false;
            StringBuilder builder = new StringBuilder(getString(R.string.list_filter_title));

            for (CustomerListFilter filter : filters) {
                switch (filter.getLimit()) {
                    case 2:
                        AnalyticsEvents.trackFilter("Birthday");

                        if (showHeader) {
                            builder.append(", ");
                        }

                        builder.append(getString(R.string.customer_list_filter_title_birthday,
                                MONTH_FORMAT.format(today)));
                        break;
                    case 3:
                        AnalyticsEvents.trackFilter("Anniversary");

                        if (showHeader) {
                            builder.append(", ");
                        }

                        builder.append(getString(R.string.customer_list_filter_title_anniversary,
                                MONTH_FORMAT.format(today)));
                        break;
                    case 4:
                        AnalyticsEvents.trackFilter("Tag");

                        if (filter.getTags().size() > 0) {
                            StringBuilder tagBuilder = new StringBuilder();

                            if (showHeader) {
                                builder.append(", ");
                            }

                            for (String tag : filter.getTags()) {
                                tagBuilder.append(tag).append(", ");
                            }

                            // Tags A and B build "A, B, "; cutting off the last two characters
                            // leaves "A, B".
                            builder.append(getString(R.string.customer_list_filter_title_tag,
                                    tagBuilder.toString()
                                            .substring(0, tagBuilder.length() - 2)));
                        }
                        else {
                            // Skips the showHeader assignment, so an empty tag filter alone never
                            // shows the header.
                            continue;
                        }

                        break;
                    case 1:
                        AnalyticsEvents.trackFilter("Last Order Date");

                        if (showHeader) {
                            builder.append(", ");
                        }

                        // Both ends of the last-order range are formatted with Order.DATE_FORMAT.
                        builder.append(getString(R.string.customer_list_filter_title_last_order_date,
                                Order.DATE_FORMAT.format(filter.getStartDate()),
                                Order.DATE_FORMAT.format(filter.getEndDate())));
                        break;
                    default:
                        // Other filter types add nothing to the header.
                        continue;
                }

                // Reached only after a part was appended; from here on, every later part is
                // prefixed with a comma.
                showHeader = true;
            }

            if (showHeader) {
                filterContainer.setVisibility(View.VISIBLE);
                filterTitle.setVisibility(View.VISIBLE);
                filterTitle.setText(builder.toString());
            }
        }

        // Letter headers fit only sorts 1 and 2, which group rows by the first letter of a name.
        adapter.setSectionsDisabled(sortType != 1 &&
                sortType != 2);

        if (sortType != 1) {
            filterContainer.setVisibility(View.VISIBLE);
            sortTitle.setVisibility(View.VISIBLE);
            sortTitle.setText(
                    getString(R.string.list_sort_title,
                            Customer.getSortOptionLabel(
                                    getActivity()
                                            .getApplicationContext(), sortType)));
        }

        if (scrollToTop) {
            recyclerView.scrollToPosition(0);
            scrollToTop = false;
        }
    }

    /**
     * Fetches with a single filter built with 5 and includeInactive true, independent of the
     * current filters, only to learn whether the result is non-empty; archivedCountCallback then
     * shows the overflow item. Skipped when no activity is attached.
     */
    private void loadArchivedCount() {
        if (getActivity() != null) {
            CustomerListFilter filter = new CustomerListFilter(5);

            filter.setIncludeInactive(true);

            List<CustomerListFilter> filters = new ArrayList<>();

            filters.add(filter);

            ExecutionBuilder loader = AgentHub.prepareWithTag(this,
                    new ListFetchTask(getContext().getApplicationContext(), sortType, filters));

            loader.onSuccess(archivedCountCallback);
            loader.setCacheable(true);

            loader.build();
        }
    }

    /**
     * Checks only filterContainer, so it does nothing before onCreateView has bound the header
     * views.
     */
    private void hideFilterViews() {
        if (filterContainer != null) {
            filterContainer.setVisibility(View.GONE);
            filterTitle.setVisibility(View.GONE);
            sortTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the selection into customers with an email address and the names of those without
     * one. With no addresses: an error dialog lists the names and offers only cancel. With some:
     * the same list plus a continue button that emails only those with addresses. With all: the
     * whole selection is emailed directly.
     */
    private void emailSelectedCustomers() {
        final List<Customer> selected = adapter.getSelectedCustomers();
        List<String> missing = new ArrayList<>();
        final List<Customer> allowed = new ArrayList<>();

        for (Customer customer : selected) {
            if (!TextUtils.isEmpty(customer.getEmailAddress())) {
                allowed.add(customer);
            }
            else {
                missing.add(customer.getFullName());
            }
        }

        if (allowed.size() == 0) {
            final MessageDialogFragment dialog = new MessageDialogFragment();

            dialog.showBottomList(true);
            dialog.setTitle(getString(R.string.error));
            dialog.addBodyText(
                    getResources().getString(
                            R.string.customer_list_action_no_email_addresses_message));
            dialog.setListItems(missing);
            dialog.setNegativeText(getResources().getString(
                    R.string.customer_list_action_some_missing_addresses_cancel_button));

            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult result) {
                    if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "ERROR_DIALOG_TAG");
        }
        else if (allowed.size() != selected.size()) {
            final MessageDialogFragment dialog = new MessageDialogFragment();

            dialog.showBottomList(true);
            dialog.setTitle(getString(R.string.error));
            dialog.addBodyText(
                    getResources().getString(
                            R.string.customer_list_action_some_missing_addresses_message));
            dialog.setListItems(missing);
            dialog.setNegativeText(getResources().getString(
                    R.string.customer_list_action_some_missing_addresses_cancel_button));
            dialog.setPositiveText(getResources()
                    .getString(R.string.customer_list_action_some_missing_addresses_continue_button));

            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult result) {
                    if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                        emailCustomers(allowed);
                    }
                    else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "ERROR_DIALOG_TAG");
        }
        else {
            emailCustomers(selected);
        }
    }

    /**
     * Ignores its argument: clears pendingReload and loads again in the foreground. This is the
     * step that lets loads through again after setLoading.
     */
    @Override
    public void setCreateEnabled(boolean enabled) {
        pendingReload = false;

        loadCustomers(false);
    }

    protected Menu getMenu() {
        return menu;
    }

    /**
     * Action 1 is search, 2 is filter and 3 is sort, as sent by onOptionsItemSelected. Phones open
     * CustomerActionActivity. Tablets pass mode 2, 3 or 4 (for actions 1, 2 or 3) to the listener
     * together with the current mode, sort and filters.
     */
    protected void handleToolbarAction(int customerAction) {
        if (!isTablet()) {
            startCustomerAction(customerAction);
        }
        else if (actionListener != null) {
            switch (customerAction) {
                case 1:
                    actionListener.onModeChanged(2, mode,
                            sortType, filters);
                    break;
                case 2:
                    actionListener.onModeChanged(3, mode,
                            sortType, filters);
                    break;
                case 3:
                    actionListener.onModeChanged(4, mode,
                            sortType, filters);
                    break;
                default:
                    //Intentional no-op
            }
        }
    }

    /**
     * Reads mode, sort, flags, filters and result code either from the fragment arguments or from
     * the extras that CustomerActionActivity returns. Missing int keys give 0 and missing booleans
     * false. A null bundle keeps the current values; filters becomes an empty list if still null,
     * and initFilters then adds the archive filter.
     */
    protected void restoreArguments(Bundle args) {
        if (args != null) {
            mode = args.getInt("mode");
            sortType = args.getInt("argSort");
            fromCatalog = args.getBoolean("argFromCatalog",
                    false);
            selectAll = args.getBoolean("argSelectAll");
            filters = args.getParcelableArrayList("argFilter");
            resultCode = args.getInt("argResultCode");
        }

        if (filters == null) {
            filters = new ArrayList<>();
        }

        initFilters();
    }

    /**
     * The local fromCatalog comes from resultCode, not from the field of the same name. Request
     * code 1111 lets onActivityResult either restore the returned arguments or forward a catalog
     * result.
     */
    protected void startCustomerAction(int customerAction) {
        boolean fromCatalog = (resultCode == Activity.RESULT_OK);
        Intent intent = CustomerActionActivity.createIntentWithCatalog(getActivity(), mode, customerAction,
                sortType, filters, fromCatalog);

        startActivityForResult(intent, 1111);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Resets to the plain, non-archived list with default sort and filters.
     */
    public void reload() {
        resetList(false);
    }

    /**
     * Replaces mode, sort and filters in place; onOptionsItemSelected uses it on tablets to show
     * archived customers without a new activity. The list passed in is kept and may have the
     * archive filter appended by initFilters. Ends with a foreground load, dropped while another
     * load is marked in progress.
     */
    public void updateFilters(int mode, int sortType, ArrayList<CustomerListFilter> filters) {
        this.mode = mode;
        this.sortType = sortType;
        this.filters = filters;

        initFilters();
        updateFilterHeader();
        updateToolbar();
        resetViews();
        loadCustomers(false);
    }

    public void setActionListener(CustomerListCallbacks.CustomerListListener listener) {
        actionListener = listener;
    }

    protected void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Starts the action mode only on a change to true and only if the host has a support action
     * bar, and finishes it only on a change to false. Finishing runs onDestroyActionMode, which
     * calls back here with false; by then nothing changes, so the calls stop.
     */
    protected void setSelectionMode(boolean selectionMode) {
        boolean changed = this.selectionMode != selectionMode;

        this.selectionMode = selectionMode;

        if (selectionMode) {
            if (changed &&
                    (((AppCompatActivity) getActivity()).getSupportActionBar() != null)) {
                actionMode = startSelectionActionMode();
            }
        }
        else if (changed && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Changes every item except the archived-customers one, whose visibility
     * setArchivedMenuItemVisible controls. Icons that are TransitionDrawables run their 300 ms
     * transition each time.
     */
    protected void setMenuItemsVisible(boolean visible) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                if (menuItem.getItemId() != R.id.action_overflow_archived_customers) {
                    menuItem.setVisible(visible);

                    if (menuItem.getIcon() instanceof TransitionDrawable) {
                        ((TransitionDrawable) menuItem.getIcon()).startTransition(300);
                    }
                }
            }
        }
    }

    /**
     * Ignores its argument: clears loadingInProgress but sets pendingReload, so loads stay blocked
     * until setCreateEnabled runs, then calls startSync.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingInProgress = false;
        pendingReload = true;

        startSync();
    }

    /**
     * Asks AgentHub for any cached tag or archive result for this fragment and sends it to the
     * same callbacks, so a cached result still ends selection and reloads here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AgentHub.getCachedResult(this, LINK_TAGS_AUTH_KEY, tagUpdateCallback);
        AgentHub.getCachedResult(this, ARCHIVE_AUTH_KEY, archiveResultCallback);
    }

    /**
     * Handles request 1111 from CustomerActionActivity and request 2222 from the notes, reminders
     * and profile screens; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1111:
                // Set for every result of request 1111, so the next updateFilterHeader scrolls to
                // the top.
                scrollToTop = true;

                // RESULT_OK brings back new mode, sort and filters; onResume then applies them and
                // reloads.
                if (resultCode == Activity.RESULT_OK) {
                    restoreArguments(data.getExtras());
                }
                else if (resultCode == 1) {
                    Intent output = new Intent();
                    String output_string = data.getStringExtra(CatalogFragment.FROM_CATALOG);
                    output.putExtra(CatalogFragment.FROM_CATALOG, output_string);
                    getActivity().setResult(resultCode, output);
                    getActivity().finish();
                }
                break;
            case 2222:
                // Result code 1 from a notes, reminders or profile screen closes the host activity
                // as well.
                if (resultCode == 1) {
                    getActivity().finish();
                }
                break;
            default:
                //Intentional no-op
        }
    }

    /**
     * Records the screen state before super.onCreate, reads the arguments, resolves the
     * configuration used for photo URLs, and registers for service-state changes. If registration
     * throws, the error is only logged and serviceState stays 2, so the SMS action then always
     * shows the weak-signal dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("CustomerList");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        restoreArguments(getArguments());

        configController = PluginRegistry.resolveModel(
                "TordeRioConfigurationController", EnvironmentRegistry.class);
        try {
            phoneListener = new PhoneSignalListener();

            TelephonyManager telephonyManager =
                    (TelephonyManager) getActivity().getSystemService(
                            Context.TELEPHONY_SERVICE);

            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }
        catch (Exception e) {
            Log.e(TAG, "Error registering TelephonyListener:" + e.getMessage(), e);
        }
    }

    /**
     * Keeps the menu reference before inflating into it, so later visibility calls reach the
     * inflated items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setMenu(menu);
        inflater.inflate(R.menu.customer_list_menu, this.menu);
    }

    /**
     * Binds the views, fills in the empty-state card texts, and sets up the list with a linear
     * layout, the adapter and sticky letter headers. The adapter must exist before onResume,
     * because updateFilterHeader calls it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_list_fragment, container, false);

        progressView = view.findViewById(R.id.progress_view);
        emptyStateContainer = view.findViewById(R.id.empty_state);

        emptyStateView = view.findViewById(R.id.customer_list_empty_state);

        TextView tv = emptyStateView.findViewById(R.id.empty_state_title);

        tv.setText(R.string.customer_list_empty_state_title);

        tv = emptyStateView.findViewById(R.id.empty_state_card_message);
        tv.setText(R.string.customer_list_empty_state_card_message);

        tv = emptyStateView.findViewById(R.id.empty_state_message);
        tv.setText(R.string.customer_list_empty_state_message);

        ImageView photoView = emptyStateView.findViewById(R.id.empty_state_card_image);

        photoView.setImageResource(R.drawable.ic_avatargeneric);

        // The pointing arrow in the empty state is shown on phones only.
        if (!isTablet()) {
            View arrowView = emptyStateView.findViewById(R.id.empty_state_arrow);

            arrowView.setVisibility(View.VISIBLE);
        }

        View cv = emptyStateView.findViewById(R.id.empty_state_card_view);

        // Tapping the empty-state card opens customer creation through the host's openUri.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).openUri(CustomerCreationUriHandler.createUri());
            }
        });
        recyclerView = view.findViewById(R.id.customers_recycler_view);

        // Tells RecyclerView that content changes don't change its own size, so it can skip
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getActivity().getApplicationContext());

        recyclerView.setLayoutManager(layoutManager);
        adapter = new CustomerListAdapter();
        recyclerView.setAdapter(adapter);
        stickyDecoration = new StickyHeaderDecoration(adapter);
        recyclerView.addItemDecoration(stickyDecoration);

        filterContainer = view.findViewById(R.id.filter_container);
        filterTitle = view.findViewById(R.id.filter_title);
        sortTitle = view.findViewById(R.id.sort_title);

        View clearFilters = view.findViewById(R.id.filter_container_close_button);

        // Clearing filters keeps the current archived view and stops the next load from selecting
        // every row.
        clearFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll = false;
                resetList(archived);
            }
        });

        loadingIcon = LoadingIconController.forView(view.findViewById(R.id.heart_loading_icon));

        return view;
    }

    /**
     * Unregisters with LISTEN_NONE. The activity must still be attached to reach the telephony
     * service here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (phoneListener != null) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getActivity().getSystemService(
                            Context.TELEPHONY_SERVICE);

            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * The archived-customers item builds a one-filter list with includeInactive true and shows it
     * in place on tablets, or in a new CustomerListActivity on phones. For home, superCall is set
     * so the base handler is skipped and true is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superCall = false;

        switch (item.getItemId()) {
            case R.id.action_sort:
                handleToolbarAction(3);
                break;
            case R.id.action_filter:
                handleToolbarAction(2);
                break;
            case R.id.action_search:
                handleToolbarAction(1);
                break;
            case R.id.action_overflow_archived_customers: {
                CustomerListFilter filter =
                        new CustomerListFilter(
                                5);

                filter.setIncludeInactive(true);

                ArrayList<CustomerListFilter> filters = new ArrayList<>();

                filters.add(filter);

                if (isTablet()) {
                    updateFilters(mode, sortType, filters);
                }
                else {
                    startActivity(CustomerListActivity.createIntent(getActivity(),
                            mode, sortType, filters));
                }
                break;
            }
            case android.R.id.home:
                superCall = true;

                // filters.size() <= 1 means only the archive filter is active, so home returns to
                // the plain list in place; with extra filters it goes back instead.
                if (archived &&
                        filters.size() <= 1) {
                    resetList(false);
                }
                else {
                    getActivity().onBackPressed();
                }
                break;
            default:
                //Intentional no-op.
        }

        if (!superCall) {
            superCall = super.onOptionsItemSelected(item);
        }

        return superCall;
    }

    /**
     * Re-applies header and toolbar from the current state, shows the loading state and loads.
     * Every mode except 6 loads in the background, which also starts a sync.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateFilterHeader();
        updateToolbar();
        resetViews();
        loadCustomers(mode != 6);

        if (pendingSmsCheck) {
            sendSmsToSelected();
            pendingSmsCheck = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the layout manager state (mainly the scroll position) under a fixed key read back
        // in onViewStateRestored.
        Parcelable layoutState = recyclerView.getLayoutManager().onSaveInstanceState();

        outState.putParcelable("classname.recycler.layout", layoutState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only a recreated fragment has saved state; on a first creation the list starts at the
        // top.
        if (savedInstanceState != null) {
            Parcelable layoutState = savedInstanceState.getParcelable("classname.recycler.layout");

            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }
    }

    /**
     * Starts the contextual bar for bulk actions on the selected rows. Each item checks its
     * preconditions before acting.
     */
    protected ActionMode startSelectionActionMode() {
        return ((AppCompatActivity) getActivity())
                .startSupportActionMode(
                        new ActionMode.Callback() {
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_tag:
                                        showTagDialog();
                                        return true;
                                    case R.id.action_message:
                                        // serviceState 2 means not in service; either that or
                                        // airplane mode shows the warning instead of opening the
                                        // composer.
                                        if ((serviceState == 2) ||
                                                isAirplaneModeOn(getActivity())) {
                                            showWeakSignalDialog();
                                        }
                                        else {
                                            sendSmsToSelected();
                                        }
                                        return true;
                                    case R.id.action_archive:
                                        showArchiveDialog();
                                        return true;
                                    case R.id.action_unarchive:
                                        showUnarchiveDialog();
                                        return true;
                                    case R.id.action_email:
                                        // Email needs a network connection; without one it shows
                                        // the same weak-signal dialog.
                                        if (ConnectivityUtil.isConnected(
                                                getActivity().getApplicationContext())) {
                                            emailSelectedCustomers();
                                        }
                                        else {
                                            showWeakSignalDialog();
                                        }
                                        return true;
                                    default:
                                        return false;
                                }
                            }

                            // Builds the context menu for the current view. The archived view
                            // shows only unarchive; otherwise tag, email and archive are shown,
                            // plus SMS when the device has telephony. The title is the selection
                            // count.
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                MenuInflater inflater = mode.getMenuInflater();

                                menu.clear();
                                inflater.inflate(R.menu.customer_list_context_menu, menu);

                                MenuItem archiveItem = menu.findItem(R.id.action_archive);
                                MenuItem unarchiveItem = menu.findItem(R.id.action_unarchive);
                                MenuItem tagItem = menu.findItem(R.id.action_tag);

                                tagItem.setVisible(!archived);

                                MenuItem emailItem = menu.findItem(R.id.action_email);

                                emailItem.setVisible(!archived);

                                MenuItem smsItem = menu.findItem(R.id.action_message);

                                if (!archived) {
                                    smsItem.setVisible(hasTelephony());
                                }
                                else {
                                    smsItem.setVisible(false);
                                }

                                archiveItem.setVisible(!archived);
                                unarchiveItem.setVisible(archived);
                                mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                                return true;
                            }

                            // Runs whenever the bar closes, whether the user closes it or
                            // setSelectionMode(false) finishes it, so the adapter's selection is
                            // always cleared with it.
                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                adapter.clearSelection();
                                setSelectionMode(false);
                            }

                            // Returns false because the menu is fixed once onCreateActionMode has
                            // built it.
                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }
                        });
    }

    protected CustomerListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Always true for this fragment.
     */
    @Override
    public boolean isDualPane() {
        return true;
    }

    /**
     * Hook called after each new list is bound in customersLoadedCallback; empty here, for
     * subclasses to override.
     */
    protected void onDataChanged() {
        //Intentional no-op.
    }

    /**
     * Subclasses can return false so initFilters neither reads nor adds the archive filter.
     */
    protected boolean shouldApplyFilters() {
        return true;
    }

    /**
     * Holds the loaded customers and the selected row indices. Indices refer to the current list,
     * which is why the fragment moves the selection across reloads by GUID. It reads mode,
     * sortType, archived and actionMode from the enclosing fragment.
     */
    public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.CustomerViewHolder> implements StickyHeaderAdapter<CustomerListAdapter.HeaderViewHolder> {

        private List<Customer> customers = new ArrayList<>();
        /**
         * Selected indices in the order they were picked; getSelectedCustomers returns customers
         * in this order, not list order.
         */
        private List<Integer> selectedPositions = new ArrayList<>();
        private boolean sectionsDisabled = false;

        /**
         * Integer.valueOf makes remove drop the value, not the element at that index. Removing the
         * last selection leaves selection mode, and adding one enters it. selectAll and the
         * action-mode title are updated in both cases.
         */
        private void toggleSelection(int position) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(Integer.valueOf(position));

                if (selectedPositions.size() == 0) {
                    setSelectionMode(false);
                }
            }
            else {
                selectedPositions.add(position);
                setSelectionMode(true);
            }

            selectAll = selectedPositions.size() == customers.size();

            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
        }

        /**
         * Shows a bottom sheet to pick the order type for the tapped customer; the NOCDS_PRODUCT
         * extra on the host intent chooses which sheet menu is used.
         */
        private void showOrderTypeSheet(final int position) {
            boolean nocdsProduct = getActivity().getIntent().getBooleanExtra("NOCDS_PRODUCT", false);
            BottomSheet.Builder sheet = new BottomSheet.Builder(getActivity());

            sheet.sheet((nocdsProduct) ? R.menu.choose_order_type_sheet_no_cds : R.menu.choose_order_type_sheet);

            sheet.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Order.OrderType orderType = null;
                    Order order = null;
                    // Venue 1 with a null order type is kept when the picked item is neither of
                    // the two handled ids.
                    int venue = 1;

                    switch (which) {
                        case R.id.cds_order:
                            AnalyticsEvents.logEvent("cds_order");
                            orderType = Order.OrderType.CDS;
                            venue = 2;
                            break;
                        case R.id.inventory_order:
                            AnalyticsEvents.logEvent("inventory_order");
                            orderType = Order.OrderType.INVENTORY;
                            venue = 3;
                            break;
                        default:
                            break;
                    }

                    AppSession accountController = ServiceLocator.get(AppSession.class);

                    //Check if unit is eligible for CDS.
                    if (venue == 2) {
                        // CDS orders need a profile that is not blocked and is both trial and
                        // active; each failing check shows its own dialog and returns before any
                        // order is built.
                        UserProfile profile = accountController.getConsultant();

                        if (profile.isBlockedFromOrdering()) {
                            showIneligibleCdsDialog();
                            return;
                        }
                        else if (!profile.isTrial() || !profile.isActive()) {
                            showNewOrderIneligibleDialog();
                            return;
                        }
                    }

                    // The random GUID is used only for a new sales ticket; a catalog order keeps
                    // its own GUID.
                    String guid = UUID.randomUUID().toString();

                    if (fromCatalog) {
                        order = TordeRioApplication.currentOrder;
                    }
                    else {
                        order = Order.createSalesTicket(customers.get(position),
                                accountController.getAuthorGuid(), orderType,
                                guid, accountController.getTaxRate());
                    }

                    // For a catalog order, the customer's first address (if any), identity, names
                    // and the chosen type are written onto the existing order.
                    if (fromCatalog) {
                        Customer customer = customers.get(position);

                        if (!customer.getAddresses().isEmpty()) {
                            order.setAddress(customer.getAddresses().get(0));
                        }

                        order.setCustomer(customer);
                        order.setCustomerGuid(customer.getCustomerGuid());
                        order.setOrderType(orderType);
                        order.setOrderFirstName(customer.getFirstName());
                        order.setOrderLastName(customer.getLastName());
                    }

                    ExecutionBuilder executor = AgentHub.prepareWithTag(CustomerListFragment2.this,
                            new CreateOrderTask(getActivity(), order));

                    final Order finalOrder = order;
                    final int finalVenue = venue;

                    // The Boolean result is not checked. From the catalog it opens the details of
                    // the order's first item, identified as productId%partNumber (product 12 with
                    // part 34 gives "12%34"), sets RESULT_CANCELED and closes the host. Otherwise
                    // it opens catalog sections for the new order and closes the host.
                    executor.onSuccess(new SimpleCallback<Boolean, Void>() {
                        @Override
                        public void onResult(String tag, Boolean result) {
                            if (fromCatalog) {
                                OrderItem orderItem = (OrderItem) finalOrder.getItems().get(0);
                                Intent intent =
                                        CatalogItemDetailsActivity.createIntent(getActivity(),
                                                orderItem.getProductId() + "%" +
                                                        orderItem.getPartNumber(),
                                                finalVenue, finalOrder.getOrderGuid(),
                                                false);

                                startActivity(intent);

                                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                                getActivity().finish();
                            }
                            else {
                                Intent intent = CatalogSectionsActivity.createIntent(
                                        getActivity()
                                        , finalVenue, finalOrder.getOrderGuid());

                                startActivity(intent);
                                getActivity().finish();
                            }
                        }
                    });

                    executor.setCacheable(true);

                    executor.build();
                }
            });
            sheet.show();
        }

        /**
         * Phone tap handling, picked by mode first and then by the archived flag. Notes and
         * reminders open with section -1 and request 2222, so a result of 1 closes the host.
         */
        private void onItemClick(int position) {
            Intent intent;

            if (mode == 2) {
                intent = CustomerNotesCreateActivity.createIntentWithSection(
                        getActivity(),
                        customers.get(position).getCustomerGuid(),
                        -1);
                startActivityForResult(intent, 2222);
            }
            else if (mode == 3) {
                intent = CustomerRemindersCreateActivity.newIntentWithSection(
                        getActivity(),
                        customers.get(position).getCustomerGuid(),
                        -1);
                startActivityForResult(intent, 2222);
            }
            else if (mode == 4) {
                showOrderTypeSheet(position);
            }
            else if (archived) {
                confirmUnarchive(position);
            }
            else {
                TordeRioApplication.launchCount = position;
                ((BaseActivity) getActivity()).openUri(CustomerProfileUriHandler.createUri(customers.get(position).getCustomerGuid()));
            }
        }

        /**
         * Tablet tap handling. Modes 2 and 3 open the profile screen with the mode, instead of the
         * creation screens; the other branches match onItemClick.
         */
        private void onItemClickWithProfile(int position) {
            if (mode == 3 ||
                    mode == 2) {
                Intent intent =
                        CustomerProfileActivity.createIntent(getActivity(),
                                customers.get(position).getCustomerGuid(), mode);

                startActivityForResult(intent, 2222);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            else if (mode == 4) {
                showOrderTypeSheet(position);
            }
            else if (archived) {
                confirmUnarchive(position);
            }
            else {
                ((BaseActivity) getActivity()).openUri(CustomerProfileUriHandler.createUri(customers.get(position).getCustomerGuid()));
            }
        }

        /**
         * Asks before unarchiving one customer. The customer is looked up by position only on
         * confirm; any other result does nothing here.
         */
        private void confirmUnarchive(final int position) {
            MessageDialogFragment dialog = new MessageDialogFragment();

            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult result) {
                    if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                        List<Customer> unarchive = new ArrayList<>(1);

                        unarchive.add(customers.get(position));
                        archiveCustomers(unarchive, false);
                    }
                }
            });
            dialog.addBodyText(getString(R.string.customer_list_unarchive_customer_dialog_message));
            dialog.setPositiveText(getString(R.string.error_dialog_ok_button));
            dialog.setNegativeText(getString(R.string.customer_list_unarchive_dialog_cancel_button));
            dialog.show(getFragmentManager(), "UnarchiveDialog");
        }

        /**
         * Adds the index of each row whose GUID matches, skipping indices already selected. The
         * scan stops at the first null customer or empty GUID, so rows after it are never matched.
         */
        private void selectByGuid(String guid) {
            int count = customers.size();

            for (int i = 0; i < count; i++) {
                Customer customer = customers.get(i);

                if (customer != null &&
                        !TextUtils.isEmpty(customer.getCustomerGuid())) {
                    if (customer.getCustomerGuid().equals(guid) && !selectedPositions.contains(i)) {
                        selectedPositions.add(i);
                    }
                }
                else {
                    break;
                }
            }
        }

        public void setSectionsDisabled(boolean disabled) {
            sectionsDisabled = disabled;
        }

        /**
         * Returns the character code of the first letter of the upper-cased last name (sort 1) or
         * first name (sort 2): "smith" gives 'S', which is 83, and rows with the same letter share
         * one header. An empty name, another sort or disabled sections give -1.
         */
        @Override
        public long getHeaderId(int position) {
            long headerId = -1;

            if (!sectionsDisabled) {
                if (sortType == 1) {
                    String temp = customers.get(position).getLastName().toUpperCase();

                    if (!TextUtils.isEmpty(temp)) {
                        headerId = temp.charAt(0);
                    }
                }
                else if (sortType == 2) {
                    String temp = customers.get(position).getFirstName().toUpperCase();

                    if (!TextUtils.isEmpty(temp)) {
                        headerId = temp.charAt(0);
                    }
                }
            }

            return headerId;
        }

        @Override
        public int getItemCount() {
            return customers.size();
        }

        /**
         * Used by onDestroyActionMode and before a selection is restored; it leaves the
         * action-mode title as it is.
         */
        public void clearSelection() {
            selectedPositions.clear();
            notifyDataSetChanged();
        }

        /**
         * Also brings the action-mode title back to the new count of 0.
         */
        public void clearSelectionAndRefresh() {
            selectedPositions.clear();
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
            notifyDataSetChanged();
        }

        /**
         * Maps each selected index to its customer in selection order. Indices are read against
         * the current list, so they must have been set for that list.
         */
        public List<Customer> getSelectedCustomers() {
            List<Customer> selectedCustomers = new ArrayList<>();
            List<Integer> selected = selectedPositions;

            if (selected != null) {
                for (Integer position : selected) {
                    selectedCustomers.add(customers.get(position));
                }
            }

            return selectedCustomers;
        }

        public int getSelectedCount() {
            return selectedPositions.size();
        }

        /**
         * Adds every index not yet selected, refreshes the title, and turns selection mode on,
         * which starts the action mode if none is running.
         */
        public void selectAllCustomers() {
            if (customers != null &&
                    !customers.isEmpty()) {
                int count = customers.size();

                for (int i = 0; i < count; i++) {
                    if (!selectedPositions.contains(i)) {
                        selectedPositions.add(i);
                    }
                }
            }

            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }

            setSelectionMode(true);
            notifyDataSetChanged();
        }

        /**
         * Does nothing unless both the GUID list and the customers are non-empty; empty GUIDs are
         * skipped. The title and highlights are refreshed once at the end.
         */
        public void restoreSelection(List<String> guids) {
            if (guids != null &&
                    !guids.isEmpty() &&
                    customers != null &&
                    !customers.isEmpty()) {
                String guid;

                for (String s : guids) {
                    guid = s;

                    if (!TextUtils.isEmpty(guid)) {
                        selectByGuid(guid);
                    }
                }

                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Shows the same first letter that getHeaderId groups by; for any other sort the text is
         * empty.
         */
        @Override
        public void onBindHeaderViewHolder(CustomerListAdapter.HeaderViewHolder holder, int i) {
            String headerValue = "";

            if (sortType == 1) {
                headerValue = customers.get(i).getLastName().toUpperCase();
            }
            else if (sortType == 2) {
                headerValue = customers.get(i).getFirstName().toUpperCase();
            }

            if (!TextUtils.isEmpty(headerValue)) {
                headerValue = String.valueOf(headerValue.charAt(0));
            }

            holder.titleView.setText(headerValue);
        }

        @Override
        public CustomerListAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            FrameLayout view =
                    (FrameLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_header, parent, false);

            return new CustomerListAdapter.HeaderViewHolder(view);
        }

        /**
         * Listeners capture the position at bind time. The selected state is set again on every
         * bind, so a recycled row never keeps another row's highlight.
         */
        @Override
        public void onBindViewHolder(final CustomerViewHolder holder, final int position) {
            // Only modes 1 and 6 get a long-press listener; in other modes a long press does
            // nothing.
            if (mode == 1 ||
                    mode == 6) {
                holder.container
                        .setOnLongClickListener(
                                new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        // The first-long-press hint appears in mode 1 only, and
                                        // its flag is cleared after showing so it appears once.
                                        if (mode == 1) {
                                            if (AppPreferences
                                                    .isFirstLongPress(getContext())) {
                                                final MessageDialogFragment dialog = new MessageDialogFragment();

                                                dialog.setTitle(
                                                        getString(R.string.customer_list_long_press_first_time_title));
                                                dialog.addBodyText(getString(
                                                        R.string.customer_list_long_press_first_time_body));
                                                dialog.setNegativeText(getString(R.string.got_it));
                                                dialog.show(
                                                        getActivity().getSupportFragmentManager()
                                                        , "firstTimeLongPressDialogFrag");
                                                AppPreferences.setFirstLongPress(getContext(), false);
                                            }
                                        }

                                        // Toggles the adapter's selection and then flips the row's
                                        // own selected state to match it.
                                        toggleSelection(position);
                                        view.setSelected(!view.isSelected());
                                        return true;
                                    }
                                });
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelectionMode()) {
                        toggleSelection(position);
                        v.setSelected(!v.isSelected());
                    }
                    else if (mode == 6) {
                        setSelectionMode(true);
                        toggleSelection(position);
                        v.setSelected(!v.isSelected());
                    }
                    else {
                        if (isTablet()) {
                            onItemClickWithProfile(position);
                        }
                        else {
                            onItemClick(position);
                        }
                    }
                }
            });
            holder.container.setSelected(selectedPositions.contains(position));

            Customer customer = customers.get(position);

            // Cleared first so a recycled row doesn't show the previous customer's photo while a
            // new one loads or when this customer has none.
            holder.photoView.setImageDrawable(null);

            holder.initialsView.setText(customer.getInitials());

            // A photo URL takes precedence over stored bytes. It loads through Picasso, resized to
            // 400 by 400, center-cropped and clipped to a circle.
            if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
                String url = customer.buildPhotoUrl(configController, getSyncRepository());
                RequestCreator rc = getPicasso().load(url);

                rc.resize(400, 400);
                rc.centerCrop();
                rc.transform(new CircleTransform());
                rc.into(holder.photoView);
            }
            else if (customer.getPhotoByteArray().length > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inMutable = true;

                Bitmap bitmap =
                        BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0,
                                customer.getPhotoByteArray().length, options);

                bitmap = new CircleTransform().transform(bitmap);
                holder.photoView.setImageBitmap(bitmap);
            }

            holder.nameView.setText(customer.getFullName());

            if (customer.isBirthdayThisMonth()) {
                holder.birthdayBadge.setVisibility(View.VISIBLE);
            }
            else {
                holder.birthdayBadge.setVisibility(View.GONE);
            }

            if (customer.isAnniversaryThisMonth()) {
                holder.anniversaryBadge.setVisibility(View.VISIBLE);
            }
            else {
                holder.anniversaryBadge.setVisibility(View.GONE);
            }

            if (customer.getReminderGuids().size() > 0) {
                holder.reminderBadge.setVisibility(View.VISIBLE);
            }
            else {
                holder.reminderBadge.setVisibility(View.GONE);
            }

            // Every row except the last shows a divider.
            if (position < customers.size() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            }
            else {
                holder.divider.setVisibility(View.GONE);
            }
        }

        @Override
        public CustomerListAdapter.CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout view =
                    (FrameLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.customer_list_item, parent, false);

            return new CustomerViewHolder(view);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            public HeaderViewHolder(FrameLayout container) {
                super(container);
                titleView = container.findViewById(R.id.header_text_view);
            }
        }

        public class CustomerViewHolder extends RecyclerView.ViewHolder {

            public ImageView anniversaryBadge;
            public ImageView birthdayBadge;
            public FrameLayout container;
            public View divider;
            public TextView initialsView;
            public TextView nameView;
            public ImageView photoView;
            public ImageView reminderBadge;

            public CustomerViewHolder(FrameLayout container) {
                super(container);

                this.container = container;
                // Long clicks are enabled for every row, but a listener is set only for modes 1
                // and 6 in onBindViewHolder.
                container.setLongClickable(true);

                FrameLayout photoContainer =
                        (FrameLayout) this.container.findViewById(R.id.customer_photo_container);

                initialsView = (TextView) this.container.findViewById(R.id.customer_initials);
                photoView = (ImageView) this.container.findViewById(R.id.customer_photo);
                nameView = (TextView) this.container.findViewById(
                        R.id.customer_name);
                birthdayBadge =
                        (ImageView) this.container.findViewById(
                                R.id.customer_badge_birthday);
                anniversaryBadge =
                        (ImageView) this.container.findViewById(
                                R.id.customer_badge_anniversary);

                reminderBadge =
                        (ImageView) this.container.findViewById(
                                R.id.customer_badge_reminder);

                divider = this.container.findViewById(R.id.customer_divider);
            }
        }
    }

    /**
     * Maps each service-state change to the fragment's serviceState: 1 only for STATE_IN_SERVICE
     * and 2 for every other state, which the SMS action treats as no signal.
     */
    private class PhoneSignalListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            if (serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
                CustomerListFragment2.this.serviceState = 2;
            }
            else {
                CustomerListFragment2.this.serviceState = 1;
            }
        }
    }
}
