/*
 * Lists orders in a RecyclerView with sticky headers, grouped into sections that can collapse, and
 * supports a multi-select action bar for archive, unarchive, tag, mark-paid and mark-delivered.
 * loadOrders sends sortOrder, filters and the customer-mode flag to an OrderLinesLoadTask through
 * AgentHub. ordersCallback groups the result with groupOrders, keeps the expanded state of
 * sections that survive, and passes the map to the adapter. The adapter flattens the map into rows
 * in rebuildItems. The filters list and the archived flag are kept in step by ensureArchiveFilter,
 * and the isPaused and reloading flags decide whether a load may start. Each bulk action runs a
 * task, and on success it leaves selection mode and calls reloadOrderList.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.base.ServiceLocator;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customers.model.Customer;
import app.sync.customers.ContactFetchTask;
import app.order.controller.OrderController;
import app.order.model.Order;
import app.order.model.OrderTotals;
import app.order.model.ProductReference;
import app.order.model.ScheduleEntry;
import app.account.task.CheckItemsTask;
import app.account.task.CheckListTask;
import app.account.task.LoadOrderByNumberTask;
import app.account.task.OrderCheckTask;
import app.account.task.OrderLinesLoadTask;
import app.account.task.SyncLockTask;
import app.account.task.VerifyListTask;
import app.db.tag.models.Tag;
import app.db.tag.models.TagListener;
import app.tasks.ContentVerifyTask;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.TagListDialog;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.customers.ui.CustomerListFragment2;
import com.torderio.marykayandroid.customers.ui.CustomerProfileActivity;
import com.torderio.marykayandroid.customers.ui.views.LayoutResourceFragment;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import plugin.registry.PluginRegistry;
import common.widget.stickyheaders.RecyclerItemClickListener;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OrdersListFragment extends BaseFragment {

    final private static String TAG = OrdersListFragment.class.getSimpleName();
    /**
     * Cache key for the tag update task started in updateTags. onActivityCreated asks AgentHub for
     * a result cached under this key, so a tag result that finishes while the fragment is being
     * recreated still reaches tagsCallback.
     */
    final private static String ONE_TIME_AUTH_ACTION = CustomerListFragment2.class.getCanonicalName() + ".linkTagsToOrdersOneTimeAuthentication";

    /**
     * Fixed to the US locale, whatever the app locale is, so every subtotal in the list is
     * formatted as US currency.
     */
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    /**
     * Month/day/year pattern shared by the order rows and the dialog of orders that could not be
     * edited; it takes the app's locale rather than the device default.
     */
    private static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM/dd/yyyy", TordeRioApplication.getLocale());

    View filterContainer;
    ImageView filterCloseButton;
    TextView filterTitle;
    TextView sortTitle;

    LinearLayout customerRow;
    TextView customerInitials;
    ImageView customerPhoto;
    TextView customerName;

    View progressView;
    View filterEmptyView;
    LinearLayout emptyStateView;
    RecyclerView recyclerView;

    private int sortOrder;
    /**
     * Starts at -1, so the first result that arrives differs from sortOrder (unless sortOrder is
     * itself -1) and the list scrolls to the top instead of copying section states from an empty
     * adapter.
     */
    private int lastLoadedSortOrder = -1;
    /**
     * Filter entries, each identified by its priority code. After restoreState, applyFilters or
     * switchArchiveMode, the list holds a priority-6 entry whose active flag drives archived.
     */
    private ArrayList<ScheduleEntry> filters;
    /**
     * Mirrors the active flag of the priority-6 filter entry. It switches the toolbar title, the
     * menus of the action bar and what a row tap does.
     */
    private boolean archived = false;
    // 2 shows the orders of a single customer
    private int mode = 1;
    /**
     * Set by setItemEnabled and cleared by setCreateEnabled; while true, loadOrders returns
     * without querying.
     */
    private boolean isPaused = false;
    /**
     * Set by reloadOrderList and cleared only in setItemEnabled; while true, any later loadOrders
     * call returns at once.
     */
    private boolean reloading = false;
    private View rootView;
    private LoadingIconController loadingView;
    private OrderListAdapter adapter;
    private OrderController ordersRepository;
    private StickyHeaderDecoration headerDecoration;
    private Menu optionsMenu;
    /**
     * Title of the priority-7 filter entry, passed to loadCustomer to fill the customer header
     * row.
     */
    private String customerFilterId;
    /**
     * Order guid to show as selected when its row binds; binding also records that row in
     * selectedPosition. Any row click clears it.
     */
    private String highlightedOrderId;
    private EnvironmentConfig configuration;
    private Customer customer;
    private OrderFragment.OrderCallbacks listener;
    /**
     * Set by markScrollSkip; it makes the next ordersCallback scroll to the top and start every
     * section expanded.
     */
    private boolean scrollToTopPending;
    /**
     * Guid of the order opened through the listener in dual pane. onResume refreshes headers and
     * shows the loader only while this is empty.
     */
    private String selectedOrderId;
    private ActionMode actionMode;
    private boolean selectionMode = false;

    /**
     * Adapter position of the row shown as the open order in dual pane, or -1 when there is none;
     * clearSelection and the click handler use it to clear the old highlight.
     */
    private int selectedPosition = -1;
    /**
     * Back stack name used when a detail pane is opened from inside the customer profile screen.
     */
    private String backStackTag = "fragTransactionOrderDetailsFromCustomerProfile";

    /**
     * A null result is ignored, so the header keeps the last customer. The header is bound only
     * while the fragment is attached, because binding needs resources and Picasso.
     */
    private Callback<Customer, Void> customerCallback = new SimpleCallback<Customer, Void>() {
        @Override
        public void onResult(String actionName, Customer result) {
            if (result != null) {
                customer = result;

                if (getActivity() != null) {
                    bindCustomerHeader();
                }
            }
        }
    };

    /**
     * Reached after a SyncLockTask completes; loadOrders(true) starts a sync and also queries the
     * list.
     */
    private Callback<Void, Void> refreshCallback = new SimpleCallback<Void, Void>() {
        @Override
        public void onResult(String actionName, Void result) {
            loadOrders(true);
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            // The menu is cleared before inflating so that a second create call does not add each
            // context item twice.
            menu.clear();

            inflater.inflate(R.menu.order_list_context_menu, menu);

            // The title shows the number of selected orders; toggleSelection updates it as rows
            // are added or removed.
            mode.setTitle(String.valueOf(adapter.getSelectedCount()));

            MenuItem itemArchive = menu.findItem(R.id.action_archive);
            MenuItem itemUnarchive = menu.findItem(R.id.action_unarchive);
            MenuItem itemTag = menu.findItem(R.id.action_tag);
            MenuItem itemPaid = menu.findItem(R.id.action_mark_paid);
            MenuItem itemDelivered = menu.findItem(R.id.action_mark_delivered);

            // In the archived view only Unarchive is offered; tagging and status changes are
            // hidden along with Archive.
            itemArchive.setVisible(!archived);
            itemUnarchive.setVisible(archived);
            itemTag.setVisible(!archived);
            itemPaid.setVisible(!archived);
            itemDelivered.setVisible(!archived);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that nothing changed, since all item
            // visibility is fixed in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_archive:
                    confirmArchive();
                    return true;
                case R.id.action_unarchive:
                    confirmUnarchiveAll();
                    return true;
                case R.id.action_tag:
                    showTagDialog();
                    return true;
                case R.id.action_mark_paid:
                    markAsPaid();
                    return true;
                case R.id.action_mark_delivered:
                    markAsDelivered();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reached when the user closes the bar as well as when setSelectionMode(false)
            // finishes it. In the second case selectionMode is already false, so the nested call
            // sees no change and does not finish the mode again.
            adapter.clearSelection();

            setSelectionMode(false);
        }
    };

    private Callback<List<Order>, Void> archivedMenuCallback = new SimpleCallback<List<Order>, Void>() {
        @Override
        public void onResult(String actionName, List<Order> result) {
            // An empty or null list leaves the entry hidden, since ordersCallback hid it before
            // starting this query.
            if (result != null && result.size() > 0) {
                setArchivedMenuVisible(true);
            }
        }
    };

    private Callback<List<Order>, Void> ordersCallback = new SimpleCallback<List<Order>, Void>() {
        @Override
        public void onResult(String actionName, List<Order> results) {
            if (results != null && getActivity() != null) {
                // Hidden at each load; only the empty-list branch below queries archived orders
                // and may show it again.
                setArchivedMenuVisible(false);

                LinkedHashMap<String, OrderSection> sections = groupOrders(results);

                // If the sort changed, or a scroll-to-top was requested, all sections start
                // expanded. Otherwise each section keeps the expanded flag its old namesake had:
                // with sort 1 unchanged and "Completed" collapsed, the new "Completed" section is
                // collapsed too.
                if (sortOrder != lastLoadedSortOrder || scrollToTopPending) {
                    scrollToTopPending = false;
                    lastLoadedSortOrder = sortOrder;
                    recyclerView.scrollToPosition(0);
                } else {
                    // Keep the expanded state of sections that are still present
                    LinkedHashMap<String, OrderSection> oldSections = adapter.getSections();
                    Set<String> keys = sections.keySet();

                    for (String key : keys) {
                        if (oldSections.containsKey(key)) {
                            OrderSection newSection = sections.get(key);
                            newSection.setExpanded(oldSections.get(key).isExpanded());
                            // Putting an existing key does not change the map's structure or
                            // order, so doing it inside the keySet loop throws no
                            // ConcurrentModificationException.
                            sections.put(key, newSection);
                        }
                    }
                }

                // setSections rebuilds the flat row list right away, so the branches below only
                // switch which view is visible.
                adapter.setSections(sections);

                // No results while a filter header is showing, or in the archived view, shows the
                // filter empty view. The menu stays visible so the user can change or clear the
                // filter.
                if (results.size() == 0 && (filterTitle.getVisibility() == View.VISIBLE || archived)) {
                    if (filterEmptyView.getVisibility() != View.VISIBLE) {
                        // The fade only runs when the target view is not already visible, so
                        // repeated empty reloads do not start it again.
                        UiUtils.fadeOutViews(300L, filterEmptyView, recyclerView, progressView);
                    }

                    loadingView.stop();

                    setMenuItemsVisible(true);

                    return;

                } else if (results.size() == 0) {
                    if (emptyStateView.getVisibility() != View.VISIBLE) {
                        UiUtils.fadeOutViews(300L, emptyStateView, recyclerView, progressView);
                    }

                    loadingView.stop();

                    setMenuItemsVisible(false);

                    checkArchivedOrders();
                } else {
                    // An alpha of 1 means the loader set up by showLoading2 is still showing, so
                    // the list is faded in over it.
                    if (progressView.getAlpha() == 1) {
                        UiUtils.fadeOutViews(300L, recyclerView, progressView, filterEmptyView);
                    }

                    // Empty views left from an earlier load are swapped out without animation so
                    // the list shows at full alpha.
                    if (filterEmptyView.getVisibility() == View.VISIBLE) {
                        filterEmptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAlpha(1);
                    }

                    if (emptyStateView.getVisibility() == View.VISIBLE) {
                        emptyStateView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAlpha(1);
                    }

                    loadingView.stop();

                    setMenuItemsVisible(true);
                }
            }
        }
    };

    Callback<Boolean, Void> tagsCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String actionName, Boolean success) {
            // The default key is reset whether or not the update succeeded; only success leaves
            // selection mode and reloads.
            AgentHub.setDefaultKey(ONE_TIME_AUTH_ACTION);
            if (success) {
                setSelectionMode(false);
                reloadOrderList();
            }
        }
    };

    /**
     * Scans every entry for priority 6; if several match, the last one sets archived. If none
     * match, an inactive entry is appended and archived is left as it was. For example, filters
     * [tag entry] become [tag entry, inactive priority 6].
     */
    private void ensureArchiveFilter() {
        boolean added = true;

        // 6 is the archived filter
        for (ScheduleEntry scheduleEntry : filters) {
            if (scheduleEntry.getPriority() == 6) {
                added = false;
                archived = scheduleEntry.isActive();
            }
        }

        if (added) {
            ScheduleEntry scheduleEntry = new ScheduleEntry(6);
            scheduleEntry.setActive(false);
            filters.add(scheduleEntry);
        }
    }

    /**
     * Three cases: in the archived view the archived title and a close icon as the Up indicator;
     * in mode 2 the customer title; otherwise the default title, and 0 puts back the theme's Up
     * indicator. Nothing happens when the host has no toolbar container or support action bar.
     */
    private void updateToolbarTitle() {
        ViewGroup toolbarContainer = ((BaseActivity) getActivity()).getToolbar();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        TextView titleView;

        if (toolbarContainer != null && actionBar != null) {
            titleView = (TextView) toolbarContainer.findViewById(R.id.tool_bar_title);

            if (archived) {
                if (titleView != null) {
                    titleView.setText(R.string.order_list_page_title_archived);
                }

                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            } else if (mode == 2) {
                titleView.setText(getResources().getString(R.string.order_list_page_title_customer));
            } else {
                if (titleView != null) {
                    titleView.setText(R.string.order_list_page_title);
                }

                actionBar.setHomeAsUpIndicator(0);
            }
        }
    }

    private void setArchivedState(List<Order> orders, boolean archivedState) {
        // One VerifyListTask carries the whole list and the target archived state; the success
        // callback ignores the Boolean result.
        ExecutionBuilder archiveTask = AgentHub.prepareWithTag(this, new VerifyListTask(orders, archivedState));

        archiveTask.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String actionName, Boolean success) {
                setSelectionMode(false);

                reloadOrderList();
            }
        });

        archiveTask.setCacheable(true);

        archiveTask.build();
    }

    /**
     * Rebuilds the header text from scratch: the header is hidden first, and each known entry
     * appends its phrase after ", ". Entries with delivery status 3 and payment status 2 give the
     * title string, then the delivery phrase, ", ", then the payment phrase. In mode 2 the header
     * is never shown.
     */
    private void updateFilterHeader() {
        hideFilterHeader();

        if (filters != null) {
            StringBuilder sb = new StringBuilder(getString(R.string.list_filter_title));
            boolean isFiltered = false;

            for (ScheduleEntry entry : filters) {
                switch (entry.getPriority()) {
                    case 5:
                        // The analytics call is made for each tag entry, even one with no tags,
                        // which adds no text.
                        AnalyticsEvents.trackFilter("Tag");

                        if (entry.getTags().size() > 0) {
                            if (isFiltered) {
                                sb.append(", ");
                            }

                            StringBuilder tagSB = new StringBuilder();

                            for (String tag : entry.getTags()) {
                                tagSB.append(tag).append(", ");
                            }

                            // The substring drops the trailing ", " from the joined tags: ["a",
                            // "b"] builds "a, b, " and shows as "a, b".
                            sb.append(getString(R.string.order_list_filter_tag, tagSB.toString().substring(0, tagSB.length() - 2)));

                            isFiltered = true;
                        }

                        break;
                    case 8:
                        if (isFiltered) {
                            sb.append(", ");
                        }

                        sb.append(getString(R.string.order_list_filter_title_product, entry.getDescription()));

                        isFiltered = true;

                        break;
                    case 3:
                        AnalyticsEvents.trackFilter("Delivery Status");

                        if (isFiltered) {
                            sb.append(", ");
                        }

                        // The entry title holds the status key, which is turned into a localized
                        // label by way of the enum's string resource.
                        sb.append(getString(R.string.order_list_filter_title_delivery_status, getString(Order.DeliveryStatus.fromString(entry.getTitle()).getResId())));

                        isFiltered = true;

                        break;
                    case 2:
                        AnalyticsEvents.trackFilter("Payment Status");

                        if (isFiltered) {
                            sb.append(", ");
                        }

                        sb.append(getString(R.string.order_list_filter_title_payment_status, getString(Order.PaymentStatus.fromString(entry.getTitle()).getResId())));

                        isFiltered = true;

                        break;
                    case 1:
                        AnalyticsEvents.trackFilter("Order Date");

                        if (isFiltered) {
                            sb.append(", ");
                        }

                        sb.append(getString(R.string.order_list_filter_title_order_date, Order.DATE_FORMAT.format(entry.getStartDate()), Order.DATE_FORMAT.format(entry.getEndDate())));

                        isFiltered = true;

                        break;
                    case 7:
                        if (isFiltered) {
                            sb.append(", ");
                        }

                        sb.append(getString(R.string.order_list_filter_title_customer, entry.getDescription()));

                        // Besides the header text, a customer filter also starts loading that
                        // customer so the customer row can be filled.
                        customerFilterId = entry.getTitle();

                        loadCustomer(customerFilterId);

                        isFiltered = true;

                        break;
                    case 4:
                        AnalyticsEvents.trackFilter("Order Type");

                        if (isFiltered) {
                            sb.append(", ");
                        }

                        sb.append(getString(R.string.order_list_filter_title_order_type, getString(Order.OrderType.fromString(entry.getTitle()).getResId())));

                        isFiltered = true;
                        break;
                    default:
                        break;
                }
            }

            if (isFiltered && mode != 2) {
                filterContainer.setVisibility(View.VISIBLE);
                filterTitle.setVisibility(View.VISIBLE);

                filterTitle.setText(sb.toString());
            }
        }

        // Sort 1 counts as the default and shows no sort line; any other sort shows its option
        // name, except in mode 2.
        if (sortOrder != 1 && mode != 2) {
            filterContainer.setVisibility(View.VISIBLE);
            sortTitle.setVisibility(View.VISIBLE);
            sortTitle.setText(getString(R.string.list_sort_title, Order.getSortOptionName(getActivity().getApplicationContext(), sortOrder)));
        }
    }

    private void checkArchivedOrders() {
        if (getActivity() != null) {
            // A separate one-entry filter list that asks only for archived orders. It shadows the
            // field, so the user's filters are left untouched.
            ScheduleEntry scheduleEntry = new ScheduleEntry(6);
            scheduleEntry.setActive(true);

            List<ScheduleEntry> filters = new ArrayList<>();
            filters.add(scheduleEntry);

            boolean isCustomerMode = mode == 2;

            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new OrderLinesLoadTask(sortOrder, filters, isCustomerMode));

            builder.onSuccess(archivedMenuCallback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    private void hideFilterHeader() {
        filterContainer.setVisibility(View.GONE);
        filterTitle.setVisibility(View.GONE);
        sortTitle.setVisibility(View.GONE);
    }

    /**
     * The LinkedHashMap keeps sections in the order their first order appears in the results, and
     * each new section gets the next index, which serves as its sticky header id. Sort 2 with
     * first names "ana", "Bob", "alex" gives "A" (index 0, two orders) then "B" (index 1).
     */
    private LinkedHashMap<String, OrderSection> groupOrders(List<Order> orders) {
        LinkedHashMap<String, OrderSection> sections = new LinkedHashMap<>();

        int index = 0;

        // Sorts 1 and 5 group by order status, 2 and 3 by the first letter of the first or last name
        if (sortOrder == 1) {
            for (Order p : orders) {
                String header = getString(p.getOrderStatus().getResId());

                if (!sections.containsKey(header)) {
                    sections.put(header, new OrderSection(header, index++, true));
                }

                // The label given to ProductReference must equal the map key, because the adapter
                // finds a row's section through getSku.
                sections.get(header).addOrder(new ProductReference(p, getString(p.getOrderStatus().getResId())));
            }
        } else if (sortOrder == 5) {
            for (Order p : orders) {
                String header = getString(p.getOrderStatus().getResId());

                if (!sections.containsKey(header)) {
                    sections.put(header, new OrderSection(header, index++, true));
                }

                sections.get(header).addOrder(new ProductReference(p, getString(p.getOrderStatus().getResId())));
            }
        } else if (sortOrder == 2) {
            for (Order o : orders) {
                String header = "";

                if (!TextUtils.isEmpty(o.getOrderFirstName())) {
                    // Names are grouped by their upper-cased first character; an empty name falls
                    // into a section keyed "".
                    header = o.getOrderFirstName().substring(0, 1).toUpperCase();
                }

                if (!sections.containsKey(header)) {
                    sections.put(header, new OrderSection(header, index++, true));
                }

                sections.get(header).addOrder(new ProductReference(o, header));
            }
        } else if (sortOrder == 3) {
            for (Order o : orders) {
                String header = "";

                if (!TextUtils.isEmpty(o.getOrderLastName())) {
                    header = o.getOrderLastName().substring(0, 1).toUpperCase();
                }

                if (!sections.containsKey(header)) {
                    sections.put(header, new OrderSection(header, index++, true));
                }

                sections.get(header).addOrder(new ProductReference(o, header));
            }
        } else {
            // Any other sort puts all orders in one section with a null key and index -1;
            // rebuildItems adds no placeholder row for a null key when it is collapsed.
            for (Order o : orders) {
                String header = null;

                if (!sections.containsKey(header)) {
                    sections.put(header, new OrderSection(header, -1, true));
                }

                sections.get(header).addOrder(new ProductReference(o, header));
            }
        }

        return sections;
    }

    /**
     * Loads the full order, copies it through the controller and hands the copy to reorderOrder.
     * When the load gives null, or the fragment has no context, the loader that the reorder button
     * started is stopped here.
     */
    private void reorder(String id) {
        if (getContext() != null) {
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(id));

            builder.onSuccess(new SimpleCallback<Order, Void>() {
                @Override
                public void onResult(String actionName, Order result) {
                    if (result != null) {
                        reorderOrder(ordersRepository.copyOrderForReorder(result));
                    } else {
                        progressView.setVisibility(View.GONE);
                        loadingView.stop();

                        showSyncErrorDialog(getString(R.string.error), getString(R.string.order_list_reorder_error_dialog_message), "reorderErrorDialogFrag");
                    }
                }
            });

            builder.setCacheable(true);
            builder.build();
        } else {
            progressView.setVisibility(View.GONE);
            loadingView.stop();
        }
    }

    /**
     * On a phone the action screen opens for result under request code 1101, and onActivityResult
     * reads the new state back. On a tablet the listener gets the matching adjustment code; with
     * no listener, or an action other than 1 to 3, nothing happens.
     */
    private void openOrderAction(int action) {
        if (!isTablet()) {
            Intent actionIntent = OrderActionActivity.newIntent(getActivity(), mode, action, sortOrder, filters);
            startActivityForResult(actionIntent, 1101);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            if (listener != null) {
                switch (action) {
                    case 1: // search
                        listener.applyAdjustment(2, mode, sortOrder, filters);
                        break;
                    case 2: // filter
                        listener.applyAdjustment(3, mode, sortOrder, filters);
                        break;
                    case 3: // sort
                        listener.applyAdjustment(4, mode, sortOrder, filters);
                        break;
                }
            }
        }
    }

    /**
     * Reads the three keys written by newInstance, or by the action screen's result. A missing int
     * key reads as 0. Filters always end up non-null with an archive entry, and archived follows
     * that entry.
     */
    private void restoreState(Bundle extras) {
        if (extras != null) {
            sortOrder = extras.getInt("argSort");
            mode = extras.getInt("mode");
            filters = extras.getParcelableArrayList("argFilter");
        }

        if (filters == null) {
            filters = new ArrayList<>();
        }

        ensureArchiveFilter();
    }

    private boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Setting reloading first makes any loadOrders call during the sync return early, until
     * setItemEnabled clears the flag.
     */
    private void reloadOrderList() {
        reloading = true;
        syncOrders();
        flushSync();
    }

    /**
     * The gate is checked before shouldAutoSync sets reloading, so this call still queries even
     * when it starts a sync; only later calls are blocked. The menu stays hidden until
     * ordersCallback decides what to show.
     */
    private synchronized void loadOrders(boolean shouldAutoSync){
        if (isPaused || reloading) {
            return;
        }

        if (shouldAutoSync) {
            reloadOrderList();
        }

        setMenuItemsVisible(false);

        if (getContext() != null) {
            boolean isCustomerMode = mode == 2;

            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new OrderLinesLoadTask(sortOrder, filters, isCustomerMode));

            builder.onSuccess(ordersCallback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    private void markAsDelivered() {
        // The first selected order that is not an inventory order blocks the whole batch. A CDS
        // order gets its own dialog title and text; any other type gets the general
        // delivery-status error.
        List<Order> selectedOrders = adapter.getSelectedOrders();
        MessageDialogFragment dialog = null;

        for (Order order : selectedOrders) {
            if (order.getOrderType() != Order.OrderType.INVENTORY) {
                dialog = new MessageDialogFragment();

                if (order.getOrderType() == Order.OrderType.CDS) {
                    dialog.setTitle(getString(R.string.order_list_change_status_of_cds_orders_dialog_title));
                    dialog.addBodyText(getString(R.string.order_list_change_status_of_cds_orders_dialog_message));
                } else {
                    dialog.setTitle(getString(R.string.error));
                    dialog.addBodyText(getString(R.string.order_list_change_delivery_status_of_selected_orders));
                }

                dialog.setNegativeText(getString(R.string.got_it));

                break;
            }
        }

        if (dialog != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "ERROR_DIALOG_TAG");
        } else {
            // Reached only when every selected order is an inventory order, or none is selected,
            // in which case the task gets an empty list.
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CheckItemsTask(adapter.getSelectedOrders()));

            builder.onSuccess(new SimpleCallback<Boolean, Void>() {
                @Override
                public void onResult(String actionName, Boolean result) {
                    setSelectionMode(false);
                    reloadOrderList();
                }
            });

            builder.setCacheable(true);
            builder.build();
        }

    }

    /**
     * The first CDS order or NEW order stops the batch with a dialog. Otherwise guest checkout, EZ
     * ship and completed orders are collected as orders that cannot be edited, orders not yet
     * fully paid are collected for editing, and fully paid ones are skipped. Three orders (paid,
     * unpaid, guest) send one order to CheckListTask and list the guest one afterwards.
     */
    private void markAsPaid() {
        List<Order> selected = adapter.getSelectedOrders();
        ArrayList<Order> uneditable = new ArrayList<>();
        ArrayList<Order> editable = new ArrayList<>();

        MessageDialogFragment dialog = null;

        for (Order order : selected) {
            if (order.getOrderType() == Order.OrderType.CDS || order.getOrderStatus() == Order.OrderStatus.NEW) {
                String title = null;
                String message = null;
                String button = getString(R.string.ok);

                if (order.getOrderType() == Order.OrderType.CDS) {
                    title = getString(R.string.order_list_change_status_of_cds_orders_dialog_title);
                    message = getString(R.string.order_list_change_status_of_cds_orders_dialog_message);
                    button = getString(R.string.got_it);
                } else {
                    // A NEW order gets a dialog with no title and an OK button, unlike the CDS
                    // case.
                    message = getString(R.string.order_list_change_paid_status_of_new_orders);
                }

                dialog = new MessageDialogFragment();

                if (title != null) {
                    dialog.setTitle(title);
                }

                dialog.addBodyText(message);
                dialog.setNegativeText(button);

                break;
            } else {
                if (order.getOrderType() == Order.OrderType.GUEST_CHECKOUT || order.getOrderType() == Order.OrderType.EZ_SHIP || order.getOrderStatus() == Order.OrderStatus.COMPLETED) {
                    uneditable.add(order);
                } else if (order.getPaymentStatus() != Order.PaymentStatus.COMPLETED) {
                    editable.add(order);
                }
            }
        }

        if (dialog != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "ERROR_DIALOG_TAG");
        } else {
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CheckListTask(editable));

            builder.onSuccess(new SimpleCallback<Boolean, Void>() {
                @Override
                public void onResult(String actionName, Boolean result) {
                    setSelectionMode(false);

                    // The list of orders that could not be edited is shown after selection mode
                    // ends, so the dialog is not shown over the action bar.
                    if (uneditable.size() > 0) {
                        showUneditableOrders(uneditable);
                    }

                    reloadOrderList();
                }
            });

            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Stores the arguments under the keys restoreState reads back in onCreate.
     */
    public static OrdersListFragment newInstance(int mode, int sort, ArrayList<ScheduleEntry> filter) {
        Bundle extras = new Bundle();
        extras.putInt("argSort", sort);
        extras.putInt("mode", mode);
        extras.putParcelableArrayList("argFilter", filter);

        OrdersListFragment fragment = new OrdersListFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Changes the tag lists of the selected orders in place, removing before adding, so a tag in
     * both lists ends up applied. A second getSelectedOrders call then hands the same order
     * objects to ContentVerifyTask, which is cached under ONE_TIME_AUTH_ACTION.
     */
    private void updateTags(List<Tag> toApply, List<Tag> toRemove) {
        List<Order> selectedOrders = adapter.getSelectedOrders();

        for (Order selectedOrder : selectedOrders) {
            selectedOrder.getTags().removeAll(toRemove);
            selectedOrder.getTags().addAll(toApply);
        }

        ExecutionBuilder tagsVerify = AgentHub.prepareWithTag(this, new ContentVerifyTask(adapter.getSelectedOrders()));
        tagsVerify.onSuccess(tagsCallback);
        tagsVerify.setCacheKey(ONE_TIME_AUTH_ACTION);
        tagsVerify.setCacheable(true);
        tagsVerify.build();
    }

    /**
     * Drops search, sort and every other filter: mode 1, sort 1 and a single archive entry with
     * the requested state. The loader is shown before loadOrders, which still obeys the isPaused
     * and reloading gate.
     */
    private void switchArchiveMode(boolean archiveState) {
        showLoading2();

        archived = archiveState;

        mode = 1;
        sortOrder = 1;
        filters = new ArrayList<>();

        ScheduleEntry orderEntry = new ScheduleEntry(6);
        orderEntry.setActive(archiveState);

        filters.add(orderEntry);

        updateToolbarTitle();
        updateFilterHeader();

        loadOrders(false);
    }

    /**
     * Acts only when the state really changes. Turning on needs a support action bar. Turning off
     * finishes the action mode, whose onDestroyActionMode calls back here with no change and so
     * returns at once.
     */
    private void setSelectionMode(boolean active) {
        boolean changed = selectionMode != active;
        selectionMode = active;

        if(active){
            if (changed && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
            }
        } else {
            if(changed && actionMode != null){
                actionMode.finish();
            }
        }
    }

    private void confirmArchive() {
        final List<Order> selected = adapter.getSelectedOrders();
        int itemCount = adapter.getSelectedCount();

        // Any new order of type PWS blocks archiving of the whole selection with an information
        // dialog; the plural title uses the full selection count.
        for(Order order : selected){
            if(order.getOrderType() == Order.OrderType.PWS && order.getOrderStatus() == Order.OrderStatus.NEW){
                // this is a new pws, show error
                final MessageDialogFragment dialogFrag2 = new MessageDialogFragment();
                dialogFrag2.setTitle(getResources().getQuantityString(R.plurals.order_list_archive_orders_confirmation_dialog_title, itemCount));
                dialogFrag2.addBodyText(getString(R.string.order_list_archive_orders_new_pws_dialog_message));
                dialogFrag2.setPositiveText(getString(R.string.ok));
                dialogFrag2.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        dialogFrag2.dismiss();
                    }
                });
                dialogFrag2.show(getActivity().getSupportFragmentManager(),"tagArchiveOrdersDialogFrag");
                return;
            }
        }
        final MessageDialogFragment dialogFrag = new MessageDialogFragment();

        dialogFrag.setTitle(getResources().getQuantityString(R.plurals.order_list_archive_orders_confirmation_dialog_title, itemCount));
        dialogFrag.addBodyText(getResources().getQuantityString(R.plurals.order_list_archive_orders_confirmation_dialog_message, itemCount));
        dialogFrag.setPositiveText(getString(R.string.order_list_archive_orders_confirmation_dialog_archive));
        dialogFrag.setNegativeText(getString(R.string.cancel));

        dialogFrag.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    // The selection is read again when the button is pressed, not when the dialog
                    // was built.
                    setArchivedState(adapter.getSelectedOrders(), true);
                }

                dialogFrag.dismiss();
            }
        });

        dialogFrag.show(getActivity().getSupportFragmentManager(),"tagArchiveOrdersDialogFrag");
    }

    /**
     * Does nothing while the listener reports a valid order. In mode 2 everything is hidden except
     * the customer home item. The archived overflow entry is skipped here because
     * setArchivedMenuVisible alone controls it. Icons that are TransitionDrawables run a 300 ms
     * transition.
     */
    private void setMenuItemsVisible(boolean visible) {
        if (listener != null && listener.isOrderValid()) {
            return;
        }

        if (mode == 2) {
            visible = false;
        }

        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = optionsMenu.getItem(i);
                final int itemId = item.getItemId();

                if (itemId != R.id.action_overflow_archived_orders) {
                    item.setVisible(visible);

                    if (item.getIcon() instanceof TransitionDrawable) {
                        TransitionDrawable transition = (TransitionDrawable) item.getIcon();
                        transition.startTransition(300);
                    }
                }

                if (mode == 2 && itemId == R.id.customer_profile_home_screen) {
                    item.setVisible(true); // Always visible in customer mode
                }
            }
        }
    }

    private void setArchivedMenuVisible(boolean visible) {
        if (optionsMenu != null) {
            final MenuItem item = optionsMenu.findItem(R.id.action_overflow_archived_orders);

            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * A new controller is made from the loading icon each time, and the progress view is made
     * fully opaque, which ordersCallback later reads through its alpha. The list goes INVISIBLE,
     * not GONE, so it keeps its layout.
     */
    private void showLoading2() {
        loadingView = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
        loadingView.start();

        progressView.setAlpha(1f);
        progressView.setVisibility(View.VISIBLE);

        recyclerView.setVisibility(View.INVISIBLE);
        filterEmptyView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.GONE);
    }

    /**
     * Any old tag dialog is removed in the same transaction, which goes on the back stack. Tags
     * are counted by label over the selection. A label found on every selected order starts
     * ENABLED, one found on fewer starts PARTIALLY_ENABLED: with three orders, "vip" on all three
     * is ENABLED and "new" on one is PARTIALLY_ENABLED.
     */
    private void showTagDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("tagListDialogFrag");

        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);

        Map<String, Tag.PushState> tags = new HashMap<>();
        List<Order> selectedOrders = adapter.getSelectedOrders();
        int selectedCount = selectedOrders.size();

        // Number of selected orders carrying each tag label
        Map<String, Integer> unselectedTags = new HashMap<>();

        for (int i = 0; i < selectedCount; i++) {
            Order selectedOrder = selectedOrders.get(i);
            List<Tag> orderTags = selectedOrder.getTags();

            if (i == 0) {
                for (int j = 0; j < orderTags.size(); j++) {
                    unselectedTags.put(orderTags.get(j).getLabel(), 1);
                }
            } else {
                for (int j = 0; j < orderTags.size(); j++) {
                    Tag orderTag = orderTags.get(j);

                    if (unselectedTags.containsKey(orderTag.getLabel())) {
                        unselectedTags.put(orderTag.getLabel(), unselectedTags.get(orderTag.getLabel()) + 1);
                    } else {
                        unselectedTags.put(orderTag.getLabel(), 1);
                    }
                }
            }
        }

        Iterator iterator = unselectedTags.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();

            if ((int) pair.getValue() == selectedCount) {
                tags.put((String) pair.getKey(), Tag.PushState.ENABLED);
            } else {
                tags.put((String) pair.getKey(), Tag.PushState.PARTIALLY_ENABLED);
            }

            iterator.remove();
        }

        TagListDialog dialog = TagListDialog.newInstance(tags, true);
        dialog.show(transaction, "tagListDialogFrag");
        // The listener is attached after show; the dialog's changes come back through updateTags.
        dialog.setSelectionCallback(new TagListener() {
            @Override
            public void onTagsChanged(List<Tag> toApply, List<Tag> toRemove) {
                updateTags(toApply, toRemove);
            }
        });
    }

    /**
     * A null order means the current selection is used.
     */
    private void confirmUnarchiveAll() {
        confirmUnarchive(null);
    }

    /**
     * Serves both the action bar, with the whole selection, and a tap on one archived row, with
     * that row's order. The list is captured when the dialog is built, unlike confirmArchive,
     * which reads the selection again on confirm.
     */
    private void confirmUnarchive(final Order singleItem) {
        List<Order> selected;
        int itemCount;

        if (singleItem == null) {
            itemCount = adapter.getSelectedCount();
            selected = adapter.getSelectedOrders();
        } else {
            selected = new ArrayList<>();
            selected.add(singleItem);
            itemCount = 1;
        }

        final MessageDialogFragment dialogFrag = new MessageDialogFragment();

        dialogFrag.setTitle(getResources().getQuantityString(R.plurals.order_list_unarchive_orders_confirmation_dialog_title, itemCount));
        dialogFrag.addBodyText(getResources().getQuantityString(R.plurals.order_list_unarchive_orders_confirmation_dialog_message, itemCount));
        dialogFrag.setPositiveText(getString(R.string.order_list_unarchive_orders_confirmation_dialog_archive));
        dialogFrag.setNegativeText(getString(R.string.cancel));

        dialogFrag.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    setArchivedState(selected, false);
                }

                dialogFrag.dismiss();
            }
        });

        dialogFrag.show(getActivity().getSupportFragmentManager(), "tagUnarchiveOrdersDialogFrag");
    }

    /**
     * One line per order, made from its display name and order date, in a list-style dialog with
     * only an OK button.
     */
    private void showUneditableOrders(ArrayList<Order> orders) {
        ArrayList<String> items = new ArrayList<>(orders.size());

        for (Order order : orders) {
            items.add(getString(R.string.order_list_uneditable_orders_dialog_item, order.getDisplayName(), dateFormat2.format(new Date(order.getOrderDate()))));
        }

        MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setTitle(getString(R.string.order_list_uneditable_orders_dialog_title));
        dialog.showTopList(true);
        dialog.setListItems(items);
        dialog.setPositiveText(getString(R.string.ok));

        dialog.show(getActivity().getSupportFragmentManager(), "tagUneditableOrdersDialogFrag");
    }

    @Override
    public void setCreateEnabled(boolean enabled) {
        // The enabled argument is not used: the call always clears the pause and loads without
        // starting a sync.
        isPaused = false;
        loadOrders(false);
    }

    @Override
    public void clearSearch() {
        super.clearSearch();

        // After the base search reset, a SyncLockTask runs, and its success reloads through
        // refreshCallback.
        ExecutionBuilder syncLock = AgentHub.prepareWithTag(this, new SyncLockTask());

        syncLock.onSuccess(refreshCallback);

        syncLock.setCacheable(true);

        syncLock.build();
    }

    /**
     * Clears the open-order markers, refreshes the title, starts a sync and drops any multi-select
     * state.
     */
    public void resetSelection() {
        selectedOrderId = "";
        highlightedOrderId = null;
        updateToolbarTitle();
        reloadOrderList();
        adapter.clearSelection();
    }

    public void markScrollSkip() {
        // Consumed by the next ordersCallback, which then scrolls to the top and keeps no section
        // states.
        scrollToTopPending = true;
    }

    protected void loadCustomer(final String customerId) {
        if (getActivity() != null) {
            ExecutionBuilder customerTask = AgentHub.prepareWithTag(this, new ContactFetchTask(getActivity().getApplicationContext(), customerId));
            customerTask.onSuccess(customerCallback);
            customerTask.setCacheable(true);
            customerTask.build();
        }
    }

    /**
     * A photo URL is preferred and loaded through Picasso, resized to 400 and cut into a circle.
     * Otherwise non-empty embedded bytes are decoded into a mutable bitmap for CircleTransform.
     * With neither, the photo view is left unchanged.
     */
    void bindCustomerHeader() {
        customerInitials.setText(customer.getInitials());
        customerName.setText(customer.getFullName());

        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String imageUrl = customer.buildPhotoUrl(configuration, getSyncRepository());

            final RequestCreator request = getPicasso().load(imageUrl);
            request.resize(400, 400);
            request.centerCrop();
            request.transform(new CircleTransform());
            request.into(customerPhoto);
        } else if (customer.getPhotoByteArray().length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            Bitmap bmp = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0, customer.getPhotoByteArray().length, options);
            customerPhoto.setImageBitmap(new CircleTransform().transform(bmp));
        }
    }

    /**
     * Ignores the isPaused and reloading gate, always queries outside customer mode and skips the
     * cache, so fresh data arrives even during a sync.
     */
    public void loadOrdersSilently(){
        // Loads orders without syncing or showing a loader
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new OrderLinesLoadTask(sortOrder, filters, false));
        builder.onSuccess(ordersCallback);
        builder.setCacheable(false);
        builder.build();
    }

    public void resetAndReload(){
        selectedOrderId = "";
        highlightedOrderId = null;
        notifyHostPause();
        updateToolbarTitle();
        // The silent load shows current data at once, and reloadOrderList then starts a sync that
        // blocks further gated loads.
        loadOrdersSilently();
        reloadOrderList();
        adapter.clearSelection();
    }

    public void resetToActive() {
        switchArchiveMode(false);
    }

    /**
     * The new filters gain an archive entry if they lack one, so archived follows them. The list
     * then scrolls to the top and a sync starts, instead of a direct query.
     */
    public void applyFilters(int newMode, int newSort, ArrayList<ScheduleEntry> newFilters) {
        mode = newMode;
        sortOrder = newSort;
        filters = newFilters;

        ensureArchiveFilter();

        updateFilterHeader();
        updateToolbarTitle();

        reloadOrderList();

        recyclerView.scrollToPosition(0);
    }

    public void reorderOrder(final Order order) {
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order));
        builder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String actionName, Boolean success) {
                // On a phone the copied order opens in its detail screen; on a tablet the list
                // activity opens, pointed at that order.
                if (success) {
                    if (!isTablet()) {
                        startActivity(OrderDetailsActivity.newIntent(getActivity(), order.getOrderGuid(), false));
                    } else {
                        startActivity(OrderListActivity.createIntentForOrder(getActivity(), order.getOrderGuid()));
                    }

                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    showSyncErrorDialog(getString(R.string.error), getString(R.string.order_list_reorder_error_dialog_message), "reorderErrorDialogFrag");
                }
            }
        });

        builder.setCacheable(true);
        builder.build();
    }

    public void setHighlightedOrderId(String orderId) {
        this.highlightedOrderId = orderId;
    }

    public void setListener(OrderFragment.OrderCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-attaches tagsCallback to a tag update result that may have finished while the
        // fragment was gone.
        AgentHub.getCachedResult(this, ONE_TIME_AUTH_ACTION, tagsCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result of the action screen started by openOrderAction; only RESULT_OK replaces
        // sort, mode and filters.
        if (requestCode == 1101) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                restoreState(extras);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ordersRepository = ServiceLocator.get(OrderController.class);
        // Arguments are applied here, before onCreateView, which needs mode to set up the empty
        // state and the customer row.
        restoreState(getArguments());

        configuration = (EnvironmentConfig) PluginRegistry.resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In the customer profile on a tablet, optionsMenu stays null, so the visibility helpers
        // do nothing.
        if (getActivity() instanceof CustomerProfileActivity && isTablet()) {
            // Do nothing, we are in customer profile in dual pane mode
        } else {
            optionsMenu = menu;

            // The order list menu is left out while the listener reports a valid order; in mode 2
            // the customer menu is added with its home item shown.
            if (listener == null || !listener.isOrderValid()) {
                inflater.inflate(R.menu.order_list_menu, optionsMenu);
            }

            if (mode == 2) {
                inflater.inflate(R.menu.customer_base_menu, optionsMenu);
                menu.findItem(R.id.customer_profile_home_screen).setVisible(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_list_fragment, container, false);

        setHasOptionsMenu(true);

        progressView = rootView.findViewById(R.id.order_list_progress_view);
        filterEmptyView = rootView.findViewById(R.id.order_list_filter_empty_state);
        emptyStateView = (LinearLayout) rootView.findViewById(R.id.order_list_empty_state);

        // Customer mode tracks a different screen name, uses the customer empty-state title and
        // hides the empty-state card.
        if (mode == 2) {
            getAppSettings().trackState("CustomerOrderList");

            ((TextView) emptyStateView.findViewById(R.id.empty_state_title)).setText(R.string.order_list_empty_state_title_customer);
            emptyStateView.findViewById(R.id.empty_state_card_view).setVisibility(View.INVISIBLE);
        } else {
            getAppSettings().trackState("OrderList");

            ((TextView) emptyStateView.findViewById(R.id.empty_state_title)).setText(R.string.order_list_empty_state_title);
        }

        ((TextView) emptyStateView.findViewById(R.id.empty_state_card_message)).setText(R.string.order_list_empty_state_card_message);
        ((TextView) emptyStateView.findViewById(R.id.empty_state_message)).setText(R.string.order_list_empty_state_message);
        ((ImageView) emptyStateView.findViewById(R.id.empty_state_card_image)).setImageResource(R.drawable.ic_emptyshopbag);

        emptyStateView.findViewById(R.id.empty_state_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = CustomerListActivity.createIntent(getActivity(), 4, 1, null);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        if (!isTablet()) {
            emptyStateView.findViewById(R.id.empty_state_arrow).setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.orders_recycler_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new OrderListAdapter();

        recyclerView.setAdapter(adapter);

        // rebuildItems and clearSelection report full data changes, so the cached sticky headers
        // are thrown away and drawn again from the new rows.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (headerDecoration != null) {
                    headerDecoration.invalidateHeaders();
                }
            }
        });

        headerDecoration = new StickyHeaderDecoration(adapter);

        recyclerView.addItemDecoration(headerDecoration);

        // Taps on the sticky headers drawn by the decoration are found through it and forwarded to
        // the adapter's onHeaderClick.
        RecyclerItemClickListener onItemTouchListener = new RecyclerItemClickListener(recyclerView, headerDecoration);

        onItemTouchListener.setExpandableListener(adapter);

        recyclerView.addOnItemTouchListener(onItemTouchListener);

        filterContainer = rootView.findViewById(R.id.filter_container);
        filterTitle = (TextView) rootView.findViewById(R.id.filter_title);
        sortTitle = (TextView) rootView.findViewById(R.id.sort_title);

        filterCloseButton = (ImageView) rootView.findViewById(R.id.filter_container_close_button);
        filterCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every filter and the sort while staying in the current active or archived
                // view.
                switchArchiveMode(archived);
            }
        });

        customerRow = (LinearLayout) rootView.findViewById(R.id.customer_row);

        if (mode != 2) {
            customerRow.setVisibility(View.GONE);
        }

        customerInitials = (TextView) rootView.findViewById(R.id.customer_initials);
        customerPhoto = (ImageView) rootView.findViewById(R.id.customer_photo);
        customerName = (TextView) rootView.findViewById(R.id.customer_name);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_overflow_archived_orders:
                // Opening archived orders replaces all other filters with one active archive entry
                // and keeps the current mode and sort.
                ScheduleEntry scheduleEntry = new ScheduleEntry(6);
                scheduleEntry.setActive(true);

                ArrayList<ScheduleEntry> filters = new ArrayList<>();
                filters.add(scheduleEntry);

                applyFilters(mode, sortOrder, filters);
                break;
            case R.id.customer_profile_home_screen:
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                getActivity().finish();
                return true;
            case R.id.action_filter:
                openOrderAction(2);
                break;
            case R.id.action_search:
                openOrderAction(1);
                break;
            case R.id.action_sort:
                openOrderAction(3);
                break;
            case android.R.id.home:
                // In the archived view, Up (shown as a close icon) goes back to active orders
                // instead of leaving the screen.
                if (archived) {
                    switchArchiveMode(false);
                    return true;
                }

                getActivity().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while a dual-pane order is open, so its selection and list are kept. When the
        // app still has startup pending, a SyncLockTask runs first and its success reloads the
        // list.
        if(TextUtils.isEmpty(selectedOrderId)){
            updateFilterHeader();
            updateToolbarTitle();
            showLoading2();

            if (TordeRioApplication.startupPending.get()) {
                ExecutionBuilder syncLock = AgentHub.prepareWithTag(this, new SyncLockTask());

                syncLock.onSuccess(refreshCallback);

                syncLock.setCacheable(true);

                syncLock.build();
            }
        }
    }

    /**
     * Loads the order at selectedPosition again and swaps it into that row; nothing happens when
     * there is no valid position or adapter.
     */
    public void refreshSelectedOrder(){
        if(selectedPosition > -1 && adapter != null && selectedPosition < adapter.getItemCount()){
            String orderGuid = adapter.getItem(selectedPosition).getProduct().getOrderGuid();
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(orderGuid));

            builder.onSuccess(new Callback<Order, Void>() {
                @Override
                public void onResult(String actionName, Order order) {
                    if(adapter != null){
                        adapter.updateItem2(selectedPosition,order);
                        adapter.notifyItemChanged(selectedPosition);
                    }
                }
            });

            builder.setCacheable(true);
            builder.build();
        }
    }

    @Override
    public void setItemEnabled(boolean enabled, int position) {
        // Pausing comes before the sync starts, so loads are blocked during it; clearing reloading
        // lets setCreateEnabled load again later.
        isPaused = true;
        startSync();
        reloading = false;
    }

    @Override
    public boolean isDualPane() {
        return true;
    }

    /**
     * One group of orders under a header. The title is also the map key, the index is the sticky
     * header id, and the position, set by rebuildItems, is the adapter position of the section's
     * first row.
     */
    public static final class OrderSection {
        private String title;
        private boolean expanded = true;
        private List<ProductReference> orders = new ArrayList<>();
        private int position;
        private int index;

        public OrderSection(String title, int index, boolean expanded) {
            this.title = title;
            this.expanded = expanded;
            this.index = index;
        }

        public void addOrder(ProductReference order) {
            orders.add(order);
        }

        public int getPosition() {
            return position;
        }

        public int getIndex() {
            return index;
        }

        public String getTitle() {
            return title;
        }

        public List<ProductReference> getOrders() {
            return orders;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Keeps the section map and a flat row list built from it. An expanded section adds all its
     * order rows; a collapsed one adds a single empty placeholder that carries its title.
     * Selection is tracked by order guid, so it survives rebuilds and recycled views.
     */
    public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter<OrderListAdapter.HeaderViewHolder>, RecyclerItemClickListener.ExpandableListener {
        private List<ProductReference> items = new ArrayList<>();
        private LinkedHashMap<String, OrderSection> sections = new LinkedHashMap<>();
        private List<String> selectedIds = new ArrayList<>();

        @Override
        public long getHeaderId(int position) {
            // Each row's sku holds its section key, so every row of a section, and its
            // placeholder, maps to the same header id.
            String key = items.get(position).getSku();

            return sections.get(key).getIndex();
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);

            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
            String key = items.get(position).getSku();

            // When the row under the sticky header is a collapsed-section placeholder, the sticky
            // copy hides its content because the placeholder row already shows the title.
            if (items.get(position).isEmpty()) {
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);

                if (sections.containsKey(key)) {
                    final OrderSection section = sections.get(key);
                    Integer itemCount = section.getOrders().size();
                    UiUtils.updateExpandableHeader(holder.container, section.isExpanded());
                    // Shown as the key plus the order count in the app locale's integer format,
                    // for example "Completed (3)".
                    holder.headerText.setText(key + " (" + NumberFormat.getIntegerInstance(TordeRioApplication.getLocale()).format(itemCount) + ")");
                }
            }
        }

        /**
         * Finds the section whose index equals the clicked header id, scrolls to its first row,
         * flips its expanded flag and rebuilds the rows.
         */
        @Override
        public void onHeaderClick(View view, int position, long id) {
            for(String key : sections.keySet()){
                OrderSection section = sections.get(key);

                if(section.getIndex() == (int)id){
                    recyclerView.scrollToPosition(section.getPosition());
                    section.setExpanded(!section.isExpanded());
                    sections.put(key,section);
                    rebuildItems();
                    break;
                }
            }
        }

        private String formatTotal(double total) {
            String currencyString = currencyFormat.format(total);

            return currencyString;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 is an order row; any other type gets a header row, which is how
            // collapsed placeholders are drawn.
            if (viewType == 1) { // This is a normal order
                LinearLayout aView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
                return new OrderViewHolder(aView);
            } else {
                LinearLayout aView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);
                return new HeaderViewHolder(aView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof HeaderViewHolder) {
                bindHeaderViewHolder((HeaderViewHolder) holder, position);
            } else {
                bindOrderViewHolder((OrderViewHolder) holder, position);
            }
        }

        private void bindHeaderViewHolder(HeaderViewHolder holder, int index) {
            final String key = items.get(index).getSku();

            if(sections.containsKey(key)){
                final OrderSection section = sections.get(key);
                Integer itemCount = section.getOrders().size();
                UiUtils.updateExpandableHeader(holder.container, section.isExpanded());
                holder.headerText.setText(key + " (" + NumberFormat.getIntegerInstance(TordeRioApplication.getLocale()).format(itemCount) + ")");
                // Tapping a placeholder row only expands its section; collapsing is done through
                // the sticky header.
                holder.container.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        section.setExpanded(true);
                        sections.put(key,section);
                        rebuildItems();
                    }
                });
            }
        }

        private void bindOrderViewHolder(OrderViewHolder holder, final int index){
            // Long press starts multi-select only outside customer mode, and not on a tablet while
            // order details are shown.
            if (mode != 2) {
                holder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isTablet() && getActivity() instanceof OrderListActivity && ((OrderListActivity)getActivity()).isOrderDetailsShown()) {
                            return false;
                        }
                        toggleSelection(index);
                        v.setSelected(!v.isSelected());

                        return true;
                    }
                });
            }

            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles the row. Otherwise a phone opens the order,
                    // and a tablet opens it in the right pane and moves the highlight from the old
                    // selectedPosition to this row.
                    if(isSelectionMode()){
                        toggleSelection(index);
                        v.setSelected(!v.isSelected());
                    } else {
                        if (!isTablet()) {
                            openOrder(index);
                        } else {
                            activateOrder(index);
                            if(selectedPosition > -1) {
                                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);

                                if (holder instanceof OrderViewHolder) {
                                    ((OrderViewHolder) holder).itemContainer.setSelected(false);
                                }
                            }
                            v.setSelected(true);
                            selectedPosition = index;
                        }
                    }

                    highlightedOrderId = null;
                }
            });

            Order order = items.get(index).getProduct();
            // Recycled views must get their selected state back from selectedIds, then from the
            // highlight and open-order markers.
            holder.itemContainer.setSelected(selectedIds.contains(order.getOrderGuid()));

            if (order.getOrderGuid().equals(highlightedOrderId)) {
                holder.itemContainer.setSelected(true);
                selectedPosition = index;
            }

            if(listener != null && order.getOrderGuid().equals(selectedOrderId)){
                holder.itemContainer.setSelected(true);
            }

            // Cancels any Picasso load still pending for this recycled view, so an image from an
            // earlier row cannot arrive late.
            getPicasso().cancelRequest(holder.photo);

            // Outside customer mode the row shows customer photo or initials, name, date and item
            // count. A missing customer falls back to a guest avatar.
            if (mode != 2) {
                holder.photo.setImageDrawable(null);
                holder.customerInitials.setText("");
                holder.customerName.setText(getString(R.string.order_list_unknown_customer_name));

                String dateString = getString(R.string.not_available);

                if (order.getOrderDate() > 0) {
                    dateString = dateFormat2.format(new Date(order.getOrderDate()));
                }

                holder.date.setText(dateString);
                holder.itemCount.setText(getResources().getQuantityString(R.plurals.order_items, order.getTotalQuantity(), String.valueOf(order.getTotalQuantity())));

                if (order.getCustomer() != null) {
                    holder.customerInitials.setText(order.getCustomer().getInitials());
                    holder.customerName.setText(order.getCustomer().getFullName());

                    if (!TextUtils.isEmpty(order.getCustomer().getPhotoUrl())) {
                        String imageUrl = order.getCustomer().buildPhotoUrl(configuration, getSyncRepository());

                        final RequestCreator request = getPicasso().load(imageUrl);
                        request.resize(400, 400);
                        request.centerCrop();
                        request.transform(new CircleTransform());
                        request.into(holder.photo);
                    } else if (order.getCustomer().getPhotoByteArray().length > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;

                        Bitmap bmp = BitmapFactory.decodeByteArray(order.getCustomer().getPhotoByteArray(), 0, (order.getCustomer()).getPhotoByteArray().length, options);
                        holder.photo.setImageBitmap(new CircleTransform().transform(bmp));
                    }
                } else {
                    RequestCreator request = Picasso.get().load(R.drawable.ic_avatarguest_wring);
                    request.transform(new CircleTransform());
                    request.into(holder.photo);
                }
            } else {
                // In customer mode the customer is already known, so the row shows the primary
                // product image, with item count and date in the name and date slots.
                holder.photoContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mk_white));

                String productName = order.getPrimaryProductName();

                if (!TextUtils.isEmpty(productName)) {
                    final RequestCreator request = getPicasso().load(productName);
                    request.resize(400, 400);
                    request.centerCrop();
                    request.noFade();
                    request.error(R.drawable.img_missing);
                    request.into(holder.photo);
                } else {
                    holder.photo.setImageResource(R.drawable.img_missing);
                }

                holder.date.setText(getResources().getQuantityString(R.plurals.order_items, order.getTotalQuantity(), String.valueOf(order.getTotalQuantity())));
                holder.infoSeparator.setVisibility(View.GONE);

                String dateString = getString(R.string.not_available);

                if (order.getOrderDate() > 0) {
                    dateString = dateFormat2.format(new Date(order.getOrderDate()));
                }

                holder.customerName.setText(dateString);
            }

            if (order.getConfirmationNumber() == null) {
                // Without a confirmation number the first six characters of the guid are shown,
                // for example "#a1b2c3".
                holder.number.setText("#" + order.getOrderGuid().substring(0, 6));
            } else {
                holder.number.setText("#" + order.getConfirmationNumber());
            }

            OrderTotals totals = order.calculateTotals();

            holder.total.setText(formatTotal(totals.getSubtotal()));

            // Every badge is hidden first, because a recycled view may still show badges from
            // another order.
            holder.inventoryBadge.setVisibility(View.GONE);
            holder.cdsBadge.setVisibility(View.GONE);
            holder.ezShipBadge.setVisibility(View.GONE);
            holder.guestBadge.setVisibility(View.GONE);
            holder.pwsBadge.setVisibility(View.GONE);
            holder.paymentBadge.setVisibility(View.GONE);

            // The reorder button appears only in customer mode for completed orders; it shows the
            // loader before starting the load.
            if (mode == 2 && order.isCompleted()) {
                holder.reorderButton.setVisibility(View.VISIBLE);

                holder.reorderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.logEvent("reorder");
                        showLoading2();
                        reorder(order.getOrderGuid());
                    }
                });
            } else {
                holder.reorderButton.setVisibility(View.GONE);
            }

            if (order.getOrderType() == Order.OrderType.INVENTORY) {
                holder.inventoryBadge.setVisibility(View.VISIBLE);
            }

            if (order.getOrderType() == Order.OrderType.CDS) {
                holder.cdsBadge.setVisibility(View.VISIBLE);
            }

            if (order.getOrderType() == Order.OrderType.EZ_SHIP) {
                // EZ ship orders show the CDS badge as well as their own.
                holder.cdsBadge.setVisibility(View.VISIBLE);
                holder.ezShipBadge.setVisibility(View.VISIBLE);
            }

            if (order.getOrderType() == Order.OrderType.GUEST_CHECKOUT) {
                // Guest orders replace the name with the full display name, the first name alone,
                // or a generic guest label, depending on which names are present.
                if (!TextUtils.isEmpty(order.getOrderFirstName())) {
                    if (!TextUtils.isEmpty(order.getOrderLastName())) {
                        holder.customerName.setText(order.getDisplayName());
                    } else {
                        holder.customerName.setText(order.getOrderFirstName());
                    }
                } else {
                    holder.customerName.setText(getString(R.string.order_list_guest_customer_name));
                }

                holder.guestBadge.setVisibility(View.VISIBLE);
            }

            if (order.getOrderSource() == Order.OrderSource.ONLINE) {
                holder.pwsBadge.setVisibility(View.VISIBLE);
            }

            if (order.getOrderStatus() != Order.OrderStatus.COMPLETED && order.hasUnprocessedPayment()) {
                holder.paymentBadge.setVisibility(View.VISIBLE);
            }

            // Only the last row shows the spacer and hides its divider, leaving room at the end of
            // the list.
            if (index < items.size() - 1) {
                holder.fabSpacer.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.fabSpacer.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
            }
        }

        private ProductReference getItem(int position) {
            return items.get(position);
        }

        /**
         * On a phone, tapping an archived order asks to unarchive it instead of opening it.
         */
        private void openOrder(int position) {
            if (items.get(position).getProduct().isShipmentType()) {
                AnalyticsEvents.logEvent("cds_order");
            } else {
                AnalyticsEvents.logEvent("inventory_order");
            }

            if (archived) {
                confirmUnarchive(items.get(position).getProduct());
            } else {
                startActivity(OrderDetailsActivity.newIntent(getActivity(), items.get(position).getProduct().getOrderGuid(), false));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

        private void activateOrder(int position) {
            // A position past the end reapplies the current filters, which reloads the list
            // instead of opening an order.
            if (position > items.size() - 1) {
                applyFilters(mode, sortOrder, filters);
                return;
            }

            if (items.get(position).getProduct().isShipmentType()) {
                AnalyticsEvents.logEvent("cds_order");
            } else {
                AnalyticsEvents.logEvent("inventory_order");
            }

            if (archived) {
                confirmUnarchive(items.get(position).getProduct());
            } else if (listener != null) {
                selectedOrderId = items.get(position).getProduct().getOrderGuid();
                listener.showPhoneDialog(items.get(position).getProduct().getOrderGuid());
            } else {
                final String orderGuid = items.get(position).getProduct().getOrderGuid();

                if (!TextUtils.isEmpty(orderGuid)) {
                    notifyHostResume();
                    // Without a listener the detail fragment replaces the right pane; inside the
                    // customer profile the profile is reloaded and the transaction is put on the
                    // back stack.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.right_pane, OrderDetailFragment.newInstance(orderGuid, true), "fragOrderDetails");

                    if (getActivity() instanceof CustomerProfileActivity) {
                        ((CustomerProfileActivity) getActivity()).reloadProfile();
                        transaction.addToBackStack(backStackTag).commit();
                    } else {
                        transaction.commit();
                    }
                } else {
                    // An empty guid resets the left-pane list to active orders and puts an empty
                    // state in the right pane.
                    notifyHostPause();
                    ((OrdersListFragment)getFragmentManager().findFragmentById(R.id.left_pane)).resetToActive();
                    getFragmentManager().beginTransaction().replace(R.id.right_pane, LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state),"fragEmptyState").commit();
                }
            }
        }

        /**
         * Adding the first guid turns selection mode on and removing the last turns it off; in
         * between, the action bar title follows the count.
         */
        private void toggleSelection (int index){
            ProductReference element = getItem(index);

            if (selectedIds.contains(element.getProduct().getOrderGuid())){
                selectedIds.remove(element.getProduct().getOrderGuid());

                if (selectedIds.size() == 0) {
                    setSelectionMode(false);
                }
            } else {
                selectedIds.add(element.getProduct().getOrderGuid());
                setSelectionMode(true);
            }

            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
        }

        public void updateItem2(int index, Order order) {
            // Bounds-checked, so a refresh that arrives after the list shrank only logs.
            if(index < items.size() && index >= 0){
                items.get(index).updateProduct(order);
                notifyItemChanged(index);
            } else {
                Log.e(TAG,"Index out of bounds on updateItem()");
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Placeholder rows of collapsed sections are empty items and get view type 0; order
            // rows get 1.
            return getItem(position).isEmpty()
                    ? 0
                    : 1;
        }

        /**
         * Replaces the whole map and rebuilds the rows, so the caller's expanded flags are used as
         * given.
         */
        public void setSections(LinkedHashMap<String,OrderSection> sections) {
            this.sections = sections;
            rebuildItems();
        }

        public void clearSelection(){
            // Clears the highlighted row directly, since notifyDataSetChanged rebinding alone
            // would keep it while highlightedOrderId still matches.
            if(selectedPosition > -1) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                if(holder instanceof OrderViewHolder){
                    ((OrderViewHolder) holder).itemContainer.setSelected(false);
                }
            }

            selectedPosition = -1;
            selectedIds.clear();
            notifyDataSetChanged();
        }

        public class OrderViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout root;
            public FrameLayout photoContainer;
            public ImageView photo;
            public TextView customerName;
            public TextView customerInitials;
            public TextView date;
            public View infoSeparator;
            public TextView number;
            public TextView itemCount;
            public TextView total;
            public TextView inventoryBadge;
            public TextView cdsBadge;
            public TextView ezShipBadge;
            public TextView guestBadge;
            public TextView pwsBadge;
            public ImageView paymentBadge;
            public View itemContainer;
            public View divider;
            public View fabSpacer;
            public TextView reorderButton;

            public OrderViewHolder(LinearLayout view) {
                super(view);

                root = view;
                final View itemContainer = view.findViewById(R.id.order_item_container);
                this.itemContainer = itemContainer;
                itemContainer.setLongClickable(true);

                photoContainer = (FrameLayout) view.findViewById(R.id.order_photo_container);
                photo = (ImageView) view.findViewById(R.id.order_photo);
                customerName = (TextView) view.findViewById(R.id.order_customer_name);
                customerInitials = (TextView) view.findViewById(R.id.customer_initials);
                date = (TextView) view.findViewById(R.id.order_date);
                infoSeparator = view.findViewById(R.id.order_info_separator);
                number = (TextView) view.findViewById(R.id.order_number);
                itemCount = (TextView) view.findViewById(R.id.order_item_count);
                total = (TextView) view.findViewById(R.id.order_total);
                inventoryBadge = (TextView) view.findViewById(R.id.badge_inventory);
                cdsBadge = (TextView) view.findViewById(R.id.badge_cds);
                ezShipBadge = (TextView) view.findViewById(R.id.badge_ez_ship);
                guestBadge = (TextView) view.findViewById(R.id.badge_guest_checkout);
                pwsBadge = (TextView) view.findViewById(R.id.badge_pws);
                paymentBadge = (ImageView) view.findViewById(R.id.badge_unprocessed_payment);
                divider = view.findViewById(R.id.order_divider);
                fabSpacer = view.findViewById(R.id.order_fab_spacer);
                reorderButton = (TextView) view.findViewById(R.id.reorder_button);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View container;
            public TextView headerText;
            public View contentLayout;

            public HeaderViewHolder(LinearLayout view) {
                super(view);

                container = view;
                contentLayout = view.findViewById(R.id.content_layout);
                this.headerText = (TextView) view.findViewById(R.id.header_text);
                final ImageView expandIcon = (ImageView) view.findViewById(R.id.expander_icon);
            }
        }

        /**
         * Sections A (expanded, two orders), B (collapsed) and C (expanded, one order) give rows
         * [a1, a2, B placeholder, c1] and positions A=0, B=2, C=3. A collapsed section with a null
         * key adds no row.
         */
        public void rebuildItems() {
            int i = 0;
            items.clear();

            for(String key : sections.keySet()){
                sections.get(key).setPosition(i);

                if(sections.get(key).isExpanded()){
                    items.addAll(sections.get(key).getOrders());
                    i += sections.get(key).getOrders().size();
                } else {
                    if (key != null) {
                        items.add(new ProductReference(sections.get(key).getTitle()));
                        i++;
                    }
                }

            }

            notifyDataSetChanged();
        }

        public LinkedHashMap<String, OrderSection> getSections() {
            return sections;
        }

        public int getSelectedCount(){
            return selectedIds.size();
        }

        /**
         * Searches the section map rather than the rows, so selected orders inside collapsed
         * sections are still returned. Results follow the order in which ids were selected, and
         * rows with no product are skipped.
         */
        public List<Order> getSelectedOrders(){
            List<Order> orders = new ArrayList<>();
            Collection<OrderSection> values = sections.values();

            if(selectedIds != null){

                for(String id : selectedIds){

                    for(OrderSection order : values){

                        for (ProductReference product: order.getOrders()){

                            if(product.getProduct() != null && product.getProduct().getOrderGuid().equals(id)){
                                orders.add(product.getProduct());
                            }
                        }

                    }

                }

            }

            return orders;
        }
    }
}
