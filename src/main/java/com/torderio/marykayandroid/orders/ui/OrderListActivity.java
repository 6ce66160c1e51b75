/*
 * Hosts the order list screen: on phones a single content frame holds the list fragment, and on
 * tablets a left pane holds the list, search, filter or sort fragment while a right pane holds
 * either order details or an empty-state layout. Launch extras set the search mode, sort mode and
 * filter entries. The filter entry with priority 6 sets the archived flag, and the one with
 * priority 7 supplies an order id that switches the floating button from picking a customer to
 * picking an order type. Fragments report back through OrderFragment.OrderCallbacks, and
 * applyAdjustment keeps mode, sortMode, filterList, archived and dualPaneMode in step with the
 * toolbar and button. The home and back handlers clear the right pane to the empty state and reset
 * the list selection.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.customers.model.Customer;
import app.sync.customers.ContactFetchTask;
import app.order.model.Order;
import app.order.model.ScheduleEntry;
import app.account.task.CreateOrderTask;
import app.prefs.AppPreferences;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.customers.ui.views.LayoutResourceFragment;
import com.torderio.marykayandroid.home.ui.SearchActivity;

import java.util.ArrayList;
import java.util.UUID;

public class OrderListActivity extends BaseActivity implements OrderFragment.OrderCallbacks {

    private static final String TAG45 = OrderListActivity.class.getSimpleName();
    /**
     * Name given to the back-stack entries added when the left pane is replaced by search, filter
     * or sort; applyAdjustment pops inclusively up to this name to return to the list.
     */
    private static String BACK_STACK_TAG = "fragTransactionLeftPane";
    /**
     * Which left-pane fragment is current, using the codes of getFragmentForMode: 1 list, 2
     * search, 3 filter, 4 sort. It is written last in applyAdjustment, and the home handler checks
     * it to leave a non-list mode first.
     */
    private int dualPaneMode = 1;
    /**
     * Search mode handed to every left-pane fragment; read from "extraMode" with a default of 1
     * and compared with SearchActivity.searchMode when a list fragment is built.
     */
    private int mode = 1;
    private ArrayList<ScheduleEntry> filterList;
    /**
     * Mirrors isActive of the filter entry with priority 6; it decides between the archived title
     * with a close icon and the normal title.
     */
    private boolean archived = false;
    private int sortMode = 1;
    public Toolbar toolBar;

    /**
     * Taken from the title of the filter entry with priority 7 in onCreate; when it is set, the
     * floating button opens the order-type sheet and the id is passed to ContactFetchTask.
     */
    private String orderGuid;

    /**
     * Floating-button listener used only when orderGuid came from the filter list.
     */
    private View.OnClickListener orderTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOrderTypeSheet();
        }
    };

    /**
     * Floating-button listener used when no order id came from the filter list; it opens the
     * customer list with the arguments 4, 1 and null.
     */
    private View.OnClickListener customerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = CustomerListActivity.createIntent(OrderListActivity.this, 4, 1, null);
            startActivity(intent);
            // fade between the screens
            OrderListActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Offers inventory or CDS as the order type; a pick starts the contact fetch and order
     * creation in the background and opens the catalog at once.
     */
    private void showOrderTypeSheet() {
        BottomSheet.Builder sheet = new BottomSheet.Builder(OrderListActivity.this);
        sheet.sheet(R.menu.choose_order_type_sheet);
        sheet.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With neither menu id matched, mode stays 1 and orderType stays null, and both
                // are still passed on below.
                int mode = 1;
                Order.OrderType orderType = null;
                switch (which) {
                    case R.id.inventory_order:
                        AnalyticsEvents.logEvent("inventory_order");
                        mode = 3;
                        // The enum constant is reached through the local variable; Java resolves
                        // this statically, so the variable's null value does not matter.
                        orderType = orderType.INVENTORY;
                        break;
                    case R.id.cds_order:
                        AnalyticsEvents.logEvent("cds_order");
                        mode = 2;
                        orderType = orderType.CDS;
                        break;
                    default:
                        break;
                }
                // The same random id goes into the sales ticket and into the catalog intent, tying
                // the two together.
                final String requestId = UUID.randomUUID().toString();
                ExecutionBuilder contactBuilder = AgentHub.prepareWithTag(this, new ContactFetchTask(getApplicationContext(), orderGuid));
                // A final copy is needed because the anonymous callback can only capture
                // effectively final locals, and orderType is reassigned in the switch.
                final Order.OrderType selectedType = orderType;
                contactBuilder.onSuccess(new SimpleCallback<Customer, Void>() {
                    @Override
                    public void onResult(String tag, Customer customer) {
                        // Builds the sales ticket from the fetched customer, the author id, the
                        // chosen type, the shared request id and the tax rate, then hands it to
                        // CreateOrderTask.
                        Order sales = Order.createSalesTicket(customer, getAuthManager().getAuthorGuid(), selectedType, requestId, getAuthManager().getTaxRate());
                        ExecutionBuilder orderBuilder = AgentHub.prepareWithTag(this, new CreateOrderTask(getApplicationContext(), sales));
                        orderBuilder.onSuccess(new SimpleCallback<Boolean, Void>() {
                            @Override
                            public void onResult(String tag, Boolean result) {
                            }
                        });
                        orderBuilder.setCacheable(true);
                        orderBuilder.build();
                    }
                });
                contactBuilder.setCacheable(true);
                contactBuilder.build();
                // The catalog opens without waiting for either task; its mode is 3 for inventory,
                // 2 for CDS and 1 otherwise.
                Intent intent = CatalogSectionsActivity.createIntent(OrderListActivity.this, mode, requestId);
                startActivity(intent);
                // fade between the screens
                OrderListActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        sheet.show();

    }

    /**
     * Rescans the filter entries for priority 6; if several match, the last one wins, and a null
     * or empty list leaves archived unchanged.
     */
    private void updateArchivedFromFilters() {
        if (filterList != null && filterList.size() != 0) {
            for (ScheduleEntry entry : filterList) {
                if (entry.getPriority() == 6) {
                    this.archived = entry.isActive();
                }
            }
        }
    }

    /**
     * Builds the left-pane fragment for a mode code and returns null for an unknown code. For code
     * 1, an already attached list fragment is reused as is; only a newly built one gets the filter
     * list (in search mode) and this activity as listener.
     */
    private Fragment getFragmentForMode(int newMode) {
        switch (newMode) {
            case 1:
                OrdersListFragment ordersListFragment = (OrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordersListFragment");

                if (ordersListFragment == null) {
                    if (this.mode == SearchActivity.searchMode) {
                        ordersListFragment = OrdersListFragment.newInstance(this.mode, 1, filterList);
                    } else {
                        ordersListFragment = OrdersListFragment.newInstance(this.mode, 1, null);
                    }
                    ordersListFragment.setListener(this);
                }

                return ordersListFragment;
            case 2:
                // The archive flag here is true when any entry in filterList is active, whatever
                // its priority, and filterList must be non-null for this loop.
                boolean isArchiveActive = false;
                for (int i = 0; i < filterList.size(); i++) {
                    if (filterList.get(i).isActive()) {
                        isArchiveActive = true;
                        break;
                    }
                }
                return SearchFragment.newInstance(this.mode, isArchiveActive);
            case 3:
                return OrderFilterFragment.newInstance(this.mode, this.sortMode, filterList);
            case 4:
                return OrderSortFragment.newInstance(this.mode, this.sortMode, filterList);
        }
        return null;
    }

    /**
     * Tags match the codes of getFragmentForMode; "ordersListFragment" is also the tag looked up
     * by findFragmentByTag in case 1.
     */
    private String getFragmentTag(int newMode) {
        switch (newMode) {
            case 1:
                return "ordersListFragment";
            case 2:
                return "fragSearch";
            case 3:
                return "fragFilter";
            case 4:
                return "fragSort";
        }
        return null;
    }

    /**
     * priorityId is stored under "extraSort" and read back as the sort mode in onCreate; the
     * application context only names the target class.
     */
    public static Intent createIntent(Context context, int mode, int priorityId, ArrayList<ScheduleEntry> filterList) {
        Intent intent = new Intent(context.getApplicationContext(), OrderListActivity.class);
        intent.putExtra("extraSort", priorityId);
        intent.putParcelableArrayListExtra("extraFilterList", filterList);
        intent.putExtra("extraMode", mode);
        return intent;
    }

    /**
     * Carries only the order id; onCreate reads it and, on tablets, opens that order's details
     * next to the highlighted list.
     */
    public static Intent createIntentForOrder(Context context, String orderGuid) {
        Intent intent = new Intent(context.getApplicationContext(), OrderListActivity.class);
        intent.putExtra("extraOrderGuid", orderGuid);
        return intent;
    }

    /**
     * The empty state counts as shown when the right pane holds a LayoutResourceFragment.
     */
    private boolean isRightPaneEmptyState() {
        Fragment rightFragment = getSupportFragmentManager().findFragmentById(R.id.right_pane);
        return (rightFragment instanceof LayoutResourceFragment) ? true : false;
    }

    /**
     * Asks before leaving an open order only while the stored count is below 2, so counts 0 and 1
     * show the dialog and count 2 or more clears the right pane at once. Leaving swaps the empty
     * state into the right pane and resets the list selection; cancel only dismisses.
     */
    private void showLeaveOrderDialog() {
        int leaveOrderCount = AppPreferences.getOrderCloseCount(getApplicationContext());
        if (leaveOrderCount < 2) {
            final MessageDialogFragment dialogFragment = new MessageDialogFragment();
            dialogFragment.setTitle(getString(R.string.order_details_leave_order_dialog_title));
            dialogFragment.addBodyText(getString(R.string.order_details_leave_order_dialog_message));
            dialogFragment.setPositiveText(getString(R.string.order_details_leave_order_dialog_leave_order_button));
            dialogFragment.setNegativeText(getString(R.string.cancel));
            dialogFragment.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult response) {
                    String responseMessage = "onResponse() response:" + response;

                    if (response.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.right_pane,
                                        LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state), "fragEmptyState")
                                .commit();

                        Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.left_pane);

                        if (leftFragment instanceof OrdersListFragment) {
                            ((OrdersListFragment) leftFragment).resetSelection();
                        }
                    } else {
                        dialogFragment.dismiss();
                    }
                }
            });

            // Skipped while the activity is finishing, so the count only grows when the dialog can
            // actually be shown.
            if (!isFinishing()) {
                // count the shown dialogs; it is shown only until it has been shown twice
                AppPreferences.setOrderCloseCount(getApplicationContext(), AppPreferences.getOrderCloseCount(getApplicationContext()) + 1);

                dialogFragment.show(getSupportFragmentManager(), "leaveOrderDialogFrag");
            }
        } else {
            // Same result as confirming the dialog: empty state on the right, selection cleared on
            // the left.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_pane,
                            LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state), "fragEmptyState")
                    .commit();

            Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.left_pane);

            if (leftFragment instanceof OrdersListFragment) {
                ((OrdersListFragment) leftFragment).resetSelection();
            }
        }
    }

    /**
     * The floating button is visible only in list mode.
     */
    private void updateHomeNavigation(int newMode) {
        if (newMode == 1) {
            showFab();
        } else {
            hideFab();
        }
    }

    /**
     * Sets title text, visibility and home icon for a mode code; a home indicator of 0 restores
     * the theme's default up arrow. Nothing changes when the toolbar or action bar is missing.
     */
    private void updateToolbarForMode(int newMode) {
        if (toolBar != null) {
            TextView titleTv = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                switch (newMode) {
                    case 1:
                        // The archived list gets a close icon because home on the empty state
                        // leaves the archive and returns to active orders.
                        if (archived) {
                            titleTv.setText(getString(R.string.order_list_page_title_archived));
                            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        } else {
                            ab.setHomeAsUpIndicator(0);
                            titleTv.setText(getString(R.string.order_list_page_title));
                        }
                        titleTv.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        titleTv.setVisibility(View.GONE);
                        ab.setHomeAsUpIndicator(0);
                        break;
                    case 3:
                        titleTv.setText(getString(R.string.order_filter_page_title));
                        titleTv.setVisibility(View.VISIBLE);
                        ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        break;
                    case 4:
                        titleTv.setText(getString(R.string.order_sort_page_title));
                        titleTv.setVisibility(View.VISIBLE);
                        ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode defaults to 1 when the extra is absent.
        this.mode = getIntent().getIntExtra("extraMode", 1);
        // This local sortMode only feeds the first list fragment; the field keeps its default of 1
        // until applyAdjustment sets it.
        int sortMode = getIntent().getIntExtra("extraSort", 1);
        ArrayList<ScheduleEntry> filterList = getIntent().getParcelableArrayListExtra("extraFilterList");
        this.filterList = filterList;
        boolean isArchived = Boolean.FALSE;
        // Priority 6 sets the archived flag and priority 7 carries the order id in its title;
        // later entries override earlier ones.
        if (filterList != null) {
            for (ScheduleEntry entry : filterList) {
                if (entry.getPriority() == 6) {
                    isArchived = entry.isActive();
                }
                if (entry.getPriority() == 7) {
                    orderGuid = entry.getTitle();
                }
            }
        }
        this.archived = isArchived;

        toolBar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolBar != null) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
            }
            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            // The archived title takes precedence over the customer title of mode 2.
            if (isArchived) {
                title.setText(getResources().getString(R.string.order_list_page_title_archived));
            } else {
                if (this.mode == 2) {
                    title.setText(getResources().getString(R.string.order_list_page_title_customer));
                } else {
                    title.setText(getResources().getString(R.string.order_list_page_title));
                }
            }
            title.setVisibility(View.VISIBLE);
            ImageView logo = (ImageView) toolBar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);
            TextView hello = (TextView) toolBar.findViewById(R.id.tool_bar_hello_msg);
            hello.setVisibility(View.GONE);
        }

        // This local id comes from createIntentForOrder and differs from the orderGuid field,
        // which comes from the filter list.
        String orderGuid = getIntent().getStringExtra("extraOrderGuid");

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them.
        if (savedInstanceState == null) {

            // Built with the launch sortMode, but only the phone branch uses it; the tablet
            // branches go through getFragmentForMode(1).
            OrdersListFragment orderListFragment = OrdersListFragment.newInstance(this.mode, sortMode, filterList);

            if (isTablet()) {
                if (!TextUtils.isEmpty(orderGuid)) {
                    // The list highlights the requested order, the empty state is added, and
                    // showPhoneDialog then replaces it with the details; commits run in order, so
                    // the details end up on top.
                    OrdersListFragment ordersListFragment =  (OrdersListFragment) getFragmentForMode(1);
                    if (ordersListFragment != null) {
                        ordersListFragment.setHighlightedOrderId(orderGuid);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.left_pane,
                                        ordersListFragment, "ordersListFragment")
                                .commit();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.right_pane,
                                    LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state), "fragEmptyState")
                            .commit();
                    showPhoneDialog(orderGuid);
                } else {
                    //default landing
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.left_pane,
                                    getFragmentForMode(1), "ordersListFragment")
                            .commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.right_pane,
                                    LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state), "fragEmptyState")
                            .commit();
                }
            } else {
                // Phone layout: a single content frame holds the list.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame,
                                orderListFragment, "ordersListFragment")
                        .commit();
            }
        }
        // The choice uses the field set from the filter list, not the local order id above.
        if (this.orderGuid != null) {
            getFab().setOnClickListener(orderTypeClickListener);
        } else {
            getFab().setOnClickListener(customerClickListener);
        }
    }

    @Override
    protected void onMenuViewsReady() {
        // Sets the floating button's icon once the menu views are ready.
        getFab().setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_fab_contextneworder_wplus_noring));
    }

    /**
     * True when the right pane currently holds an OrderDetailFragment.
     */
    protected boolean isOrderDetailsShown() {
        Fragment detailsFragment = getSupportFragmentManager().findFragmentById(R.id.right_pane);
        return detailsFragment instanceof OrderDetailFragment;

    }

    /**
     * On tablets, home is always consumed, and the checks run in order: leave a non-list mode;
     * with details open, ask to leave the order; on the empty state, leave the archive or else
     * finish; with other content, show the empty state or pop the back stack. On phones home
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String logMessage = "onOptionsItemSelected() mCurrentDualPaneMode:" + dualPaneMode;

        switch (item.getItemId()) {
            case android.R.id.home: {
                if (isTablet()) {
                    // Read before any transaction below, so it reflects the stack as it was when
                    // home was pressed.
                    boolean isBackstackEmpty = getSupportFragmentManager().getBackStackEntryCount() < 1;
                    if (dualPaneMode != 1) {
                        applyAdjustment(1, mode, sortMode, filterList);
                        return true;
                    }
                    if (isOrderDetailsShown() || isRightPaneEmptyState()) {
                        if (isOrderDetailsShown()) {
                            // show dialog for leaving order
                            showLeaveOrderDialog();
                        } else if (archived) {
                            // back to normal mode
                            archived = false;
                            // Case 1 of getFragmentForMode returns the attached list fragment when
                            // one exists, so the visible list is switched back to active orders
                            // and reloaded.
                            OrdersListFragment ordersListFragment =  (OrdersListFragment) getFragmentForMode(1);
                            if (ordersListFragment != null) {
                                ((OrdersListFragment) ordersListFragment).resetToActive();
                                ((OrdersListFragment) ordersListFragment).loadOrdersSilently();
                            }
                            updateToolbarForMode(1);
                        } else {
                            finish();
                        }
                    } else {
                        if (isBackstackEmpty) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.right_pane,
                                            LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state), "fragEmptyState")
                                    .commit();

                            Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.left_pane);

                            if (leftFragment instanceof OrdersListFragment) {
                                ((OrdersListFragment) leftFragment).resetSelection();
                            }
                        } else {
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Stores the new modes and filters, then swaps the left pane. For example, a call with 3
     * replaces the list with the filter fragment under BACK_STACK_TAG, hides the button and shows
     * the filter title with a close icon; a later call with 1 pops back to the list, applies the
     * filters to it and shows the button again.
     */
    @Override
    public void applyAdjustment(int newMode, int searchMode, int sortMode, ArrayList<ScheduleEntry> filterList) {
        this.mode = searchMode;
        this.sortMode = sortMode;
        this.filterList = filterList;
        // archived must be refreshed before updateToolbarForMode reads it.
        updateArchivedFromFilters();
        if (newMode == 1) {
            getSupportFragmentManager().popBackStack(BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            OrdersListFragment ordersListFragment = (OrdersListFragment) getFragmentForMode(1);
            if (ordersListFragment != null) {
            ordersListFragment.applyFilters(this.mode, this.sortMode, this.filterList);
        }
        } else {
            // Each non-list mode adds a back-stack entry named BACK_STACK_TAG, so a single
            // inclusive pop in mode 1 removes them all.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.left_pane, getFragmentForMode(newMode), getFragmentTag(newMode))
                    .addToBackStack(BACK_STACK_TAG).commit();
        }
        // set activity state after applying changes
        updateHomeNavigation(newMode);
        updateToolbarForMode(newMode);
        // Written last, after the toolbar and button already reflect the new mode.
        dualPaneMode = newMode;
    }

    @Override
    protected int getLayoutResId() {
        // Inflate based on tablet app
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            return R.layout.base_dual_pane_activity;
        } else {
            return super.getLayoutResId();
        }
    }

    @Override
    public void addProductItem(Order order) {
        OrdersListFragment ordersListFragment =  (OrdersListFragment) getFragmentForMode(1);
        if (ordersListFragment != null) {
            ((OrdersListFragment) ordersListFragment).resetToActive();
            ((OrdersListFragment) ordersListFragment).setHighlightedOrderId(order.getOrderGuid());
            ((OrdersListFragment) ordersListFragment).loadOrdersSilently();

        }
        showPhoneDialog(order.getOrderGuid());
    }

    @Override
    public void resetOrder() {
        OrdersListFragment ordersListFragment =  (OrdersListFragment) getFragmentForMode(1);
        if (ordersListFragment != null) {
            ((OrdersListFragment) ordersListFragment).resetSelection();
        }
    }

    @Override
    public boolean isOrderValid() {
        Fragment detailsFragment = getSupportFragmentManager().findFragmentById(R.id.right_pane);
        boolean isEmptyState = detailsFragment instanceof LayoutResourceFragment;
        return (dualPaneMode == 1 && detailsFragment != null && !isEmptyState);
    }

    @Override
    public void showPhoneDialog(String orderGuid) {
        if (!TextUtils.isEmpty(orderGuid)) {
            hideFab();
            //show order details
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_pane,
                            OrderDetailFragment.newInstance(orderGuid, true), "fragOrderDetails")
                    .commit();

        } else {
            showFab();
            //show empty state
            OrdersListFragment ordersListFragment = (OrdersListFragment) getSupportFragmentManager().findFragmentById(R.id.left_pane);
            ((OrdersListFragment)ordersListFragment).loadOrdersSilently();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_pane,
                            LayoutResourceFragment.newInstance(R.layout.order_dual_pane_empty_state), "fragEmptyState")
                    .commit();
        }
    }

    @Override
    public void showTaxRateDialog() {
        OrdersListFragment ordersListFragment =
                (OrdersListFragment) getFragmentForMode(1);
        if (ordersListFragment != null) {
            ordersListFragment.loadOrdersSilently();
        }
    }

    @Override
    public void showPaymentDialog() {
        OrdersListFragment ordersListFragment =
                (OrdersListFragment) getFragmentForMode(1);
        if (ordersListFragment != null) {
            ordersListFragment.refreshSelectedOrder();
        }
    }

    /**
     * Refresh Toolbar Elements
     */
    @Override
    public void refreshTotals() {
        if (isOrderDetailsShown()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checked before super.onBackPressed because that call may remove the details; the list
        // selection is cleared afterwards.
        boolean clearSelection = isTablet() && isOrderDetailsShown();
        super.onBackPressed();
        if (clearSelection) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.left_pane);
            if (fragment instanceof OrdersListFragment) {
                ((OrdersListFragment) fragment).resetSelection();
            }
        }
    }

    @Override
    public void showErrorMessage(String orderGuid) {
        OrdersListFragment ordersListFragment =  (OrdersListFragment) getFragmentForMode(1);
        if (ordersListFragment != null) {
            ((OrdersListFragment) ordersListFragment).resetToActive();
            ((OrdersListFragment) ordersListFragment).setHighlightedOrderId(orderGuid);
            ((OrdersListFragment) ordersListFragment).loadOrdersSilently();
            refreshTotals();
        }
    }
}
