/*
 * Customer profile screen. On phones it shows a single CustomerProfileFragment. On tablets it uses
 * a dual-pane layout, with the profile in left_pane and a section fragment in right_pane. Sections
 * are int codes that createSectionFragment, getSectionTag, updateToolbarForSection and
 * updateFabForSection each map in parallel switches. onItemAction is the hub: it clears the
 * right-pane back stack, removes the outgoing section's fragment, highlights the new section in
 * the profile, swaps the right pane, updates toolbar and FAB, and only then records the new
 * section. The fields section and previousSection drive up navigation. The FAB menu opens sections
 * in place on tablets and launches separate activities on phones.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.orders.ui.OrdersListFragment;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;

import java.util.ArrayList;
import java.util.UUID;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.listener.ItemActionListener;
import app.customers.model.Customer;
import app.sync.customers.ContactFetchTask;
import app.order.model.Order;
import app.order.model.ScheduleEntry;
import app.account.task.CreateOrderTask;

public class CustomerProfileActivity extends BaseActivity implements ItemActionListener {
    private static final String TAG = CustomerProfileActivity.class.getSimpleName();

    /**
     * Taken from the deep-link query parameter customer_guid if present, otherwise from the
     * extras. It can stay null if neither supplies it.
     */
    private String customerGuid;
    private Toolbar toolBar;

    private CustomerProfileFragment profileFragment;
    /**
     * Code of the section currently in the right pane. It is 0 until the first selection. onCreate
     * presets it to -1 or 2 for some list modes so that previousSection picks up that value.
     */
    private int section;
    /**
     * Section that up navigation returns to from an editor section. The value -1 means up leaves
     * the activity: onItemAction(-1) pops the back stack and calls onBackPressed.
     */
    private int previousSection = 1;
    /**
     * Passed to the edit-details fragment; it is set to true only when listMode is 5.
     */
    private boolean orderMode;
    /**
     * Overwritten from the extras only when no deep-link GUID was found. Bundle.getInt returns 0
     * for a missing key, and 0 matches no branch in onCreate, so the right pane is left empty.
     */
    private int listMode = 1;

    public static Intent createIntent(Context context, String customerGuid, int listMode) {
        final Intent intent = new Intent(context, CustomerProfileActivity.class);
        intent.putExtra("extraCustomerGuid", customerGuid);
        intent.putExtra("extraCustomerListMode", listMode);
        return intent;
    }

    @Override
    protected View.OnClickListener getFabClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.fab_action_use_camera:
                        //launch Camera view.
                        startActivity(new Intent(CustomerProfileActivity.this, PackageScanActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        view.setSelected(true);
                        closeMenu(null);
                        break;

                    case R.id.fab_action_add_contact:
                        if (isTablet()) {
                            onItemSelected(2);
                        } else {
                            startActivity(CustomerCreationActivity.createIntent(CustomerProfileActivity.this, customerGuid));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                        view.setSelected(true);
                        closeMenu(null);
                        break;

                    case R.id.fab_action_add_note:
                        if (isTablet()) {
                            onItemSelected(8);
                        } else {
                            startActivity(CustomerNotesCreateActivity.createIntentWithSection(CustomerProfileActivity.this, customerGuid, 1));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        view.setSelected(true);
                        closeMenu(null);
                        break;

                    case R.id.fab_action_add_order:
                        // The order button shows the same order-type sheet on every device.
                        showOrderTypeSheet();
                        view.setSelected(true);
                        closeMenu(null);
                        break;

                    case R.id.fab_action_add_reminder:
                        if (isTablet()) {
                            onItemSelected(4);
                        } else {
                            startActivity(CustomerRemindersCreateActivity.newIntentWithSection(CustomerProfileActivity.this, customerGuid, 1));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        view.setSelected(true);
                        closeMenu(null);
                        break;
                }
            }

        };
    }

    @Override
    protected int getLayoutResId() {

        // The dual-pane layout provides the left_pane and right_pane containers that the tablet
        // code paths use.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            return R.layout.base_dual_pane_activity;
        } else {
            return super.getLayoutResId();
        }
    }

    @Override
    protected void onMenuViewsReady() {
        // Replaces the icon on the add-contact FAB item; the field itself is provided by
        // BaseActivity.
        fabAddContact.setImageResource(R.drawable.ic_fab_editcustomerbase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolBar = (Toolbar) findViewById(R.id.tool_bar);

        if (toolBar != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.customer_profile_page_title));
            title.setVisibility(View.VISIBLE);

            ImageView toolBarLogo = (ImageView) toolBar.findViewById(R.id.tool_bar_logo);
            toolBarLogo.setVisibility(View.GONE);
            TextView msg = (TextView) toolBar.findViewById(R.id.tool_bar_hello_msg);
            msg.setVisibility(View.GONE);
        }

        // A deep-link Uri takes priority over the extras. When it supplies a GUID, listMode keeps
        // its default of 1.
        Uri data = getIntent().getData();

        if (data != null) {
            customerGuid = data.getQueryParameter("customer_guid");
        }

        if (customerGuid == null && getIntent().getExtras() != null) {
            customerGuid = getIntent().getExtras().getString("extraCustomerGuid");
            listMode = getIntent().getExtras().getInt("extraCustomerListMode");
        }

        // On a fresh tablet start, a right-pane section is selected right after the profile
        // fragment is committed. listMode 1 opens details. listMode 2 opens a new note, and
        // listMode 3 opens a new reminder; both have -1 as their up target, so up exits. listMode
        // 5 presets section to 2, so previousSection becomes 2 and up from the editor equals it
        // and calls onBackPressed.
        if (savedInstanceState == null) {
            if (isTablet()) {
                profileFragment = CustomerProfileFragment.newInstance(customerGuid);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.left_pane, profileFragment, "fragCustomerProfile")
                        .commit();

                if (listMode == 1) {
                    onItemSelected(1);
                } else if (listMode == 2) {
                    section = -1;
                    onItemSelected(8);
                } else if (listMode == 3) {
                    section = -1;
                    onItemSelected(4);
                } else if (listMode == 5) {
                    orderMode = true;
                    section = 2;
                    onItemSelected(2);
                }
            } else {
                profileFragment = CustomerProfileFragment.newInstance(customerGuid);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, profileFragment, "fragCustomerProfile")
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up is checked in order. First, on a tablet whose profile has no selected section, it
        // returns to details. Next, in the orders section, it pops one nested right-pane entry if
        // there is one and re-highlights orders. Then, from editor sections 2, 8 or 4, it goes
        // back to previousSection or leaves if the two are equal. All other cases fall through to
        // the default handling.
        if (id == android.R.id.home) {
            if (isTablet()
                    && profileFragment != null
                    && profileFragment.isSelectionCleared()) {
                onItemSelected(1);
                return true;

            } else if (section == 5) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.right_pane);

                if (isTablet() && profileFragment != null) {
                    final FragmentManager fm = f.getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();

                        if (getSupportActionBar() != null) {
                            // An indicator of 0 restores the theme's default up arrow.
                            getSupportActionBar().setHomeAsUpIndicator(0);
                        }

                        profileFragment.selectSection(5);
                        return true;
                    }
                }
            }

            if (section == 2
                    || section == 8
                    || section == 4) {

                if (section == previousSection) {
                    onBackPressed();
                } else {
                    onItemSelected(previousSection);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, if the right pane now holds an orders list, the orders
        // section is highlighted again in the profile fragment.
        super.onBackPressed();

        if (profileFragment != null) {
            final Fragment f = getSupportFragmentManager().findFragmentById(R.id.right_pane);
            if (f instanceof OrdersListFragment) {
                profileFragment.selectSection(5);
            }
        }
    }

    // region - ItemActionListener
    @Override
    public void onItemSelected(int section) {
        onItemAction(section, null);
    }

    @Override
    public void onItemAction(int section, String guid) {
        final String message = "onCustomerProfileSectionChange() section:" + section + " guid:" + guid;

        // Nested right-pane entries are popped first, so none survive a section switch, even when
        // section is -1.
        popRightPaneBackStack();

        if (section == -1) {
            onBackPressed();
            return;
        }

        // Stored before this.section is overwritten, so up navigation can return to the outgoing
        // section.
        previousSection = this.section;

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // The outgoing section's fragment is found by its tag and removed in its own transaction
        // before the replace below.
        Fragment existingFrag = manager.findFragmentByTag(getSectionTag(this.section));

        if (existingFrag != null) {
            ft.remove(existingFrag);
            ft.commit();
        }

        if (profileFragment != null) {
            profileFragment.selectSection(section);
        }

        final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Each new fragment is tagged with its section's tag so the next call can find and remove
        // it.
        t.replace(R.id.right_pane, createSectionFragment(section, guid), getSectionTag(section)).commit();
        updateToolbarForSection(section, guid);
        updateFabForSection(section);
        // Updated last on purpose: createSectionFragment passes the still-old this.section to the
        // reminder and note editors as the section they were opened from.
        this.section = section;
    }
    // endregion

    /**
     * Update the toolbar for a selected section/tab.
     *
     * @param section The selected section
     */
    private void updateToolbarForSection(int section, String guid) {

        // Only section 2 shows the close icon; the others restore the default arrow. Sections 4
        // and 8 show a create title when guid is null and an edit title otherwise. Codes without a
        // case leave the toolbar unchanged.
        TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            switch (section) {
                case 1:
                    actionBar.setHomeAsUpIndicator(0);
                    title.setText(getString(R.string.customer_details_page_title));
                    break;

                case 5:
                    actionBar.setHomeAsUpIndicator(0);
                    title.setText(getString(R.string.order_list_page_title_customer));
                    break;

                case 6:
                    actionBar.setHomeAsUpIndicator(0);
                    title.setText(getString(R.string.products_list_page_title_customer));
                    break;

                case 2:
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                    title.setText(getString(R.string.customer_creation_page_title_edit));
                    break;

                case 3:
                    actionBar.setHomeAsUpIndicator(0);
                    title.setText(getString(R.string.customer_reminders_page_title));
                    break;

                case 4:
                    actionBar.setHomeAsUpIndicator(0);

                    if (guid == null) {
                        title.setText(getString(R.string.customer_reminders_create_page_title));
                    } else {
                        title.setText(getString(R.string.customer_reminders_edit_page_title));
                    }
                    break;

                case 7:
                    actionBar.setHomeAsUpIndicator(0);
                    title.setText(getString(R.string.customer_notes_page_title));
                    break;

                case 8:
                    actionBar.setHomeAsUpIndicator(0);

                    if (guid == null) {
                        title.setText(getString(R.string.customer_note_new_note_page_title));
                    } else {
                        title.setText(getString(R.string.customer_note_edit_note_page_title));
                    }
                    break;

                case 11:
                    actionBar.setHomeAsUpIndicator(0);
                    title.setText(getString(R.string.retinol_program_title));
                    break;
            }
        }
    }

    private Fragment createSectionFragment(int section, String guid) {

        // The default branch covers section 1 and any unknown code, so the details fragment is the
        // fallback.
        switch (section) {
            default:
                return CustomerDetailsFragment.newInstance(customerGuid);

            case 5:
                // The orders list receives a single header entry built with type 7, and the
                // customer GUID is carried in that header's title field.
                ScheduleEntry orderScheduleHeader = new ScheduleEntry(7);
                orderScheduleHeader.setTitle(customerGuid);
                ArrayList<ScheduleEntry> scheduleHeaders = new ArrayList<>();
                scheduleHeaders.add(orderScheduleHeader);
                return OrdersListFragment.newInstance(2, 1, scheduleHeaders);

            case 6:
                return CustomerProductsFragment.newInstance(customerGuid);

            case 2:
                return CustomerDetailFragment.newInstanceFinishingActivity(customerGuid, orderMode);

            case 3:
                return CustomerRemindersFragment.newInstance(customerGuid);

            case 4:
                return CustomerRemindersCreateFragment.newInstance(guid, customerGuid, this.section);

            case 7:
                return CustomerNotesFragment.newInstance(customerGuid);

            case 8:
                return CustomerNoteCreateFragment.newInstance(guid, customerGuid, this.section);

            case 11:
                return CustomerRetinolFragment.newInstance(customerGuid);
        }
    }

    private void popRightPaneBackStack() {

        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.right_pane);

        if (isTablet() && f != null) {
            // Runs only on tablets with a fragment in right_pane. A null name combined with
            // POP_BACK_STACK_INCLUSIVE pops every entry on that fragment's manager.
            f.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private String getSectionTag(int section) {
        // Covers the same codes as the explicit cases in createSectionFragment. Any other code,
        // such as 0 or -1, gets null.
        switch (section) {
            case 1:
                return "fragCustomerDetails";

            case 5:
                return "fragCustomerOrders";

            case 6:
                return "fragCustomerProducts";

            case 2:
                return "fragCustomerEditDetails";

            case 3:
                return "fragCustomerReminders";

            case 4:
                return "fragCustomerNewReminder";

            case 7:
                return "fragCustomerNotes";

            case 8:
                return "fragCustomerNewNote";

            case 11:
                return "fragRetinolProgram";
        }

        return null;
    }

    /**
     * Update the FAB acording to the currently selected tab
     *
     * @param section The selected section
     */
    private void updateFabForSection(int section) {
        // Section 1 shows the FAB as the menu toggle. Sections 3, 7 and 5 show a single-action FAB
        // that opens a new reminder, a new note, or the order-type sheet. Sections 6, 2, 4, 11 and
        // 8 hide it, and other codes leave it unchanged.
        if (section == 1) {
            showFab();
            getFab().setImageResource(R.drawable.ic_add_white_24dp);
            getFab().setOnClickListener(getMenuToggleListener());

        } else if (section == 6) {
            hideFab();

        } else if (section == 2) {
            hideFab();

        } else if (section == 3) {
            showFab();
            getFab().setImageResource(R.drawable.ic_fab_contextnewreminder_wplus_noring);
            getFab().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(4);
                }
            });

        } else if (section == 4) {
            hideFab();

        } else if (section == 11) {
            hideFab();

        } else if (section == 7) {
            showFab();
            getFab().setImageResource(R.drawable.ic_fab_contextnewnote_wplus_noring);
            getFab().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(8);
                }
            });

        } else if (section == 8) {
            hideFab();

        } else if (section == 5) {
            showFab();
            getFab().setImageResource(R.drawable.ic_fab_contextneworder_wplus_noring);
            getFab().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderTypeSheet();
                }
            });
        }
    }

    /**
     * Both public hooks do nothing until the profile fragment has been created.
     */
    public void refreshProfile() {
        if (profileFragment != null) {
            profileFragment.resetSelection();
        }
    }

    public void reloadProfile() {
        if (profileFragment != null) {
            profileFragment.clearTabSelection();
        }
    }

    private void showOrderTypeSheet() {
        // The sheet's item ids choose the catalog type: the CDS item gives 2 and the inventory
        // item gives 3. Anything else gives 1 with a null order type.
        final BottomSheet.Builder b = new BottomSheet.Builder(this);
        b.sheet(R.menu.choose_order_type_sheet);
        b.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int catalogType;
                Order.OrderType orderType = null;
                switch (which) {
                    case R.id.cds_order:
                        catalogType = 2;
                        AnalyticsEvents.logEvent("cds_order");
                        orderType = Order.OrderType.CDS;
                        break;
                    case R.id.inventory_order:
                        catalogType = 3;
                        AnalyticsEvents.logEvent("inventory_order");
                        orderType = Order.OrderType.INVENTORY;
                        break;
                    default:
                        catalogType = 1;
                        break;
                }

                // A single GUID is generated up front so that the background order creation and
                // the catalog screen refer to the same order.
                final String orderGuid = UUID.randomUUID().toString();
                final Order.OrderType salesOrderType = orderType;
                // First the customer is fetched. On success, a sales ticket is built from that
                // customer, the author GUID and the tax rate, and then created by a second task.
                // The success callback of that second task does nothing.
                ExecutionBuilder builder = AgentHub.prepareWithTag(CustomerProfileActivity.this,
                        new ContactFetchTask(getApplicationContext(), customerGuid));
                builder.onSuccess(new SimpleCallback<Customer, Void>() {
                    @Override
                    public void onResult(String s, Customer contact) {
                        Order order = Order.createSalesTicket(contact,
                                getAuthManager().getAuthorGuid(),
                                salesOrderType,
                                orderGuid,
                                getAuthManager().getTaxRate());
                        ExecutionBuilder builder = AgentHub.prepareWithTag(CustomerProfileActivity.this,
                                new CreateOrderTask(getApplicationContext(), order));
                        builder.onSuccess(new SimpleCallback<Boolean, Void>() {
                            @Override
                            public void onResult(String s, Boolean aBoolean) {

                            }
                        });
                        builder.setCacheable(true);
                        builder.build();
                    }
                });
                builder.setCacheable(true);
                builder.build();

                // The catalog is started immediately, without waiting for either background task
                // to finish.
                Intent intent = CatalogSectionsActivity.createIntent(CustomerProfileActivity.this, catalogType, orderGuid);
                startActivity(intent);
            }
        });
        b.show();
    }
}
