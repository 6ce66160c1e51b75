/*
 * Opens the catalog, inventory, package scan, report, six-things, retinol and referral screens
 * with Robolectric against a signed-in session whose catalog is synced in setUp. Helpers open an
 * activity and check that it did not finish, create a two-unit sales order, and render list rows
 * through the adapter. Where screens pass data, a test captures the intent started for a result,
 * opens the next screen with it and hands that screen's result back to the caller, polling with
 * Screens.waitFor or looper-idling loops until background loads land. Tasks run through the run
 * helper of SixThingsTasksTest.
 */
package com.torderio.marykayandroid.catalog.ui;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.inventory.ui.InventoryActionActivity;
import com.torderio.marykayandroid.inventory.ui.InventoryActivity;
import com.torderio.marykayandroid.inventory.ui.InventoryItemDetailActivity;
import com.torderio.marykayandroid.inventory.ui.InventorySortActivity;
import com.torderio.marykayandroid.orders.ui.ReplenishmentOrderActivity;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;
import com.torderio.marykayandroid.refer.ui.ReferEmailActivity;
import com.torderio.marykayandroid.reports.ui.ReportChooserActivity;
import com.torderio.marykayandroid.reports.ui.ReportInputsActivity;
import com.torderio.marykayandroid.reports.ui.ReportsDisplayActivity;
import com.torderio.marykayandroid.retinol.ui.RetinolActivity;
import com.torderio.marykayandroid.teltetix.model.Bubble;
import com.torderio.marykayandroid.teltetix.ui.TelteTixActivity;
import com.torderio.marykayandroid.teltetix.ui.TutorialFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import app.account.task.CreateOrderTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.inventory.model.InventoryAlert;
import app.inventory.model.InventoryProduct;
import app.inventory.task.ProductUpdateTask;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;
import app.order.model.OrderItem;
import app.product.task.CatalogSyncTest;
import app.prefs.AppPreferences;
import app.product.task.ProductSyncTask;
import app.order.model.Order;
import app.report.model.ReportRequest;
import app.session.AppSession;
import app.teltetix.task.LoadAllTask;
import backoffice.Consultants;
import backoffice.OrderDesk;

/** The catalog, inventory, package scan, report, six things, retinol and referral screens open as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class CatalogInventoryScreensTest {

    /**
     * Application context, assigned in setUp and passed to tasks and intents.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Signs in with a catalog and runs a product sync, so the screens have catalog products to
        // show.
        CatalogSyncTest.signedInWithCatalog();
        run(new ProductSyncTask(context));
    }

    /**
     * Builds the activity through setup, drains the main looper so posted work runs, and fails
     * with the class name if the screen closed itself.
     */
    private Activity open(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(type.getSimpleName(), activity.isFinishing());
        return activity;
    }

    @Test
    public void catalogShowsTheSyncedCategories() throws Exception {
        Activity sections = open(CatalogSectionsActivity.class, CatalogSectionsActivity.createIntent(context, 1, null));
        RecyclerView grid = sections.findViewById(R.id.catalog_recyclerview);
        // Polls up to 300 times, 10 ms apart, until the adapter exists and has rows; the synced
        // catalog yields two entries.
        for (int i = 0; i < 300 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void inventoryListShowsTheSavedItems() throws Exception {
        // Saves one inventory entry of 3 units for product 100, part 100-1, before the list opens.
        InventoryProduct item = new InventoryProduct("100", "100-1");
        item.setQuantity(3);
        run(new ProductUpdateTask(context, item));
        Activity inventory = open(InventoryActivity.class, new Intent(context, InventoryActivity.class));
        RecyclerView list = inventory.findViewById(R.id.inventory_list_recyclerview);
        // Polls until the list has been filled from storage.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void sixThingsBoardStoresANewThingAndAsksBeforeLeaving() throws Exception {
        // Turning the tutorial off makes the board open directly instead of on the tutorial
        // fragment.
        AppPreferences.setShowTutorial(context, false);
        TelteTixActivity board = (TelteTixActivity) open(TelteTixActivity.class, new Intent(context, TelteTixActivity.class));
        Bubble created = new Bubble();
        created.bubbleId = 2;
        created.text = "Call Ann";
        board.onBubbleCreated(created, false);
        List<Bubble> stored = run(new LoadAllTask());
        // The item is stored in the background, so LoadAllTask is re-run until the store is no
        // longer empty.
        for (int i = 0; i < 300 && stored.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = run(new LoadAllTask());
        }
        assertEquals("Call Ann", stored.get(0).text);

        // Back adds the fragment tagged warningDialog instead of leaving the board.
        board.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(board.getSupportFragmentManager().findFragmentByTag("warningDialog"));
    }

    @Test
    public void sixThingsTutorialPlaysOnTheBoardsFirstOpeningOnly() {
        // The tutorial preference is left at its default, and the first opening shows
        // TutorialFragment in content_frame.
        TelteTixActivity board = (TelteTixActivity) open(TelteTixActivity.class, new Intent(context, TelteTixActivity.class));
        assertTrue(board.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TutorialFragment);
        // tapping the animation closes it once it has played to its end
        View animation = board.findViewById(R.id.six_things_tutorial_animation);
        // Each poll clicks the animation while the tutorial is still present; the wait ends once
        // the fragment has left content_frame or a click is not handled.
        Screens.waitFor(() -> board.getSupportFragmentManager().findFragmentById(R.id.content_frame) == null || !animation.performClick());

        // The second opening shows no fragment in content_frame, so the first opening changed what
        // later openings show.
        TelteTixActivity again = (TelteTixActivity) open(TelteTixActivity.class, new Intent(context, TelteTixActivity.class));
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /**
     * Each screen is opened with the intent its caller builds, and open() fails on the first one
     * that finishes straight away. The item key "100%100-1" joins product id and part number with
     * a percent sign.
     */
    @Test
    public void everyScreenOpens() {
        open(CatalogCategoriesActivity.class, CatalogCategoriesActivity.createIntent(context, "Makeup", "Makeup", 1, null));
        open(CatalogItemsActivity.class, CatalogItemsActivity.createIntent(context, "Lips", "Lips", 1, null));
        open(CatalogItemDetailsActivity.class, CatalogItemDetailsActivity.createIntent(context, "100%100-1", 1, null, false));
        open(CatalogSearchActivity.class, CatalogSearchActivity.createIntent(context, 1, null));
        open(InventoryActivity.class, new Intent(context, InventoryActivity.class));
        open(InventoryActionActivity.class, InventoryActionActivity.createIntent(context, 4, 1, new ArrayList<InventoryAlert>()));
        open(InventoryItemDetailActivity.class, InventoryItemDetailActivity.createIntent(context, "100", "100-1"));
        open(InventorySortActivity.class, new Intent(context, InventorySortActivity.class).putExtra("sort_mode", 1));
        open(ReplenishmentOrderActivity.class, ReplenishmentOrderActivity.createIntent(context));
        open(PackageScanActivity.class, new Intent(context, PackageScanActivity.class));
        open(ReportChooserActivity.class, new Intent(context, ReportChooserActivity.class));
        open(ReportInputsActivity.class, ReportInputsActivity.createIntent(context, 2));
        open(ReportsDisplayActivity.class, ReportsDisplayActivity.newIntent(context, new ReportRequest(2)));
        open(RetinolActivity.class, new Intent(context, RetinolActivity.class));
        open(TelteTixActivity.class, new Intent(context, TelteTixActivity.class));
        open(ReferEmailActivity.class, ReferEmailActivity.createIntent(context));
    }

    @Test
    public void searchScreenKeepsOneSearchPageAfterARotationAndStopsListeningOnceClosed() {
        // subscribed, so that no subscription dialog stands over the rotation
        Consultants.get().setSubscriptionActive(ServiceLocator.get(AppSession.class).getConsultant().getLocale(), true);
        // setup() followed by recreate() mimics a rotation; the fragments in content_frame are
        // counted afterwards.
        ActivityController<CatalogSearchActivity> search =
                Robolectric.buildActivity(CatalogSearchActivity.class, CatalogSearchActivity.createIntent(context, 1, null)).setup();
        search.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int pages = 0;
        for (Fragment page : search.get().getSupportFragmentManager().getFragments()) {
            if (page.getId() == R.id.content_frame) {
                pages++;
            }
        }
        // A recreated activity that added its page again would leave two fragments in
        // content_frame.
        assertEquals(1, pages);

        // After destroy, no registered receiver may still listen for
        // CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION.
        search.pause().stop().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse("close receiver still registered", receiver.getIntentFilter().hasAction("CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION"));
        }
    }

    @Test
    public void lowQuantityFilterChosenWhileTheListScreenWasRecreatedShowsTheLowItem() throws Exception {
        // subscribed, so that no subscription dialog stands over the recreation
        Consultants.get().setSubscriptionActive(ServiceLocator.get(AppSession.class).getConsultant().getLocale(), true);
        // Product 100 holds 2 units against a reorder level of 5 while product 200 holds 9 with no
        // reorder level, so the low-quantity filter should keep only product 100.
        InventoryProduct gloss = new InventoryProduct("100", "100-1");
        gloss.setQuantity(2);
        gloss.setReorderLevel(5);
        run(new ProductUpdateTask(context, gloss));
        InventoryProduct cream = new InventoryProduct("200", "200-1");
        cream.setQuantity(9);
        run(new ProductUpdateTask(context, cream));
        Intent intent = new Intent(context, InventoryActivity.class);
        ActivityController<InventoryActivity> inventory = Robolectric.buildActivity(InventoryActivity.class, intent).setup();
        Screens.waitFor(() -> ((RecyclerView) inventory.get().findViewById(R.id.inventory_list_recyclerview)).getAdapter().getItemCount() == 2);

        // The filter screen is started for a result; its request is captured, and the list screen
        // is paused and stopped as it would be behind the filter.
        shadowOf(inventory.get()).clickMenuItem(R.id.action_filter);
        ShadowActivity.IntentForResult request = shadowOf(inventory.get()).getNextStartedActivityForResult();
        inventory.pause().stop();
        Activity filter = open(InventoryActionActivity.class, request.intent);
        ((CheckBox) filter.findViewById(R.id.filter_check_low_quantity)).setChecked(true);
        shadowOf(filter).clickMenuItem(R.id.action_done);

        // the device turned on the filter screen, so the list screen comes back recreated
        Bundle saved = new Bundle();
        // The list screen's state is saved and the activity destroyed, then a new instance is
        // rebuilt from that bundle step by step, so the filter result is delivered after the state
        // is restored and before resume.
        inventory.saveInstanceState(saved).destroy();
        ActivityController<InventoryActivity> back = Robolectric.buildActivity(InventoryActivity.class, intent)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        shadowOf(back.get()).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        back.resume().visible();
        RecyclerView list = back.get().findViewById(R.id.inventory_list_recyclerview);
        // Waits for the progress view to be gone, so the count is read after the filtered load.
        Screens.waitFor(() -> back.get().findViewById(R.id.inventory_list_progress_view).getVisibility() == View.GONE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rows(list).get(0).contains("Lip Gloss"));
    }

    /** A sales ticket with two units of product 100, part 100-1, not delivered. */
    private void createOrderOfTwoUnits() throws Exception {
        Customer customer = new Customer();
        // Random customer and order guids make each call a new order.
        customer.setCustomerGuid(UUID.randomUUID().toString());
        Order order = Order.createSalesTicket(customer, "author", Order.OrderType.INVENTORY, UUID.randomUUID().toString(), 0);
        OrderItem item = new OrderItem();
        item.setProductId("100");
        item.setPartNumber("100-1");
        item.setQuantity(2);
        order.addItem(item);
        run(new CreateOrderTask(context, order));
    }

    @Test
    public void replenishmentListsThePeriodsSalesWithTheirTotal() throws Exception {
        createOrderOfTwoUnits();

        Activity replenishment = open(ReplenishmentOrderActivity.class, ReplenishmentOrderActivity.createIntent(context));
        TextView amountDue = replenishment.findViewById(R.id.replenishment_order_amount_due);
        // Polls until the amount due reads $24.00, the total for the two units sold.
        Screens.waitFor(() -> "$24.00".contentEquals(amountDue.getText()));

        // Save sends the list to the back office's cart
        replenishment.findViewById(R.id.replenishment_order_save_to_intouch_button).performClick();
        // The consultant's locale is the key OrderDesk keeps the cart under.
        String consultant = ServiceLocator.get(AppSession.class).getConsultant().getLocale();
        Screens.waitFor(() -> OrderDesk.get().cart(consultant) != null);
        // The first cart line carries part number 100-1, the part sold in the order.
        assertEquals("100-1", OrderDesk.get().cart(consultant).get(0).getAsJsonObject().get("PartNumber").getAsString());
    }

    @Test
    public void preorderWhileBrowsingTheCatalogAddsOneLineOfTheProduct() throws Exception {
        Customer ann = new Customer();
        ann.setCustomerGuid("c-ann");
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        // The only customer, so the customer list below should show exactly one row.
        ServiceLocator.get(CustomerController.class).saveCustomersToDb(Collections.singletonList(ann));
        Activity details = open(CatalogItemDetailsActivity.class, CatalogItemDetailsActivity.createIntent(context, "100%100-1", 1, null, false));
        // Waits for the price to be filled in before pressing the preorder button.
        Screens.waitFor(() -> ((TextView) details.findViewById(R.id.catalog_item_price)).getText().length() > 0);

        // the preorder button, then the customer and an inventory order on the customer list it opens
        details.findViewById(R.id.item_order_total).findViewById(R.id.increment_value).performClick();
        // The customer list is started for a result, and its intent is reused to open it here.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        Activity customers = open(CustomerListActivity.class, request.intent);
        RecyclerView list = customers.findViewById(R.id.customers_recycler_view);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Measure and layout at 320 by 470 make the RecyclerView create its child rows, which
        // getChildAt needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        list.getChildAt(0).performClick();
        // Clicking the row opens a bottom sheet; its grid is searched for the item with id
        // inventory_order rather than relying on a fixed position.
        AdapterView<?> types = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        int inventory = 0;
        while (((MenuItem) types.getAdapter().getItem(inventory)).getItemId() != R.id.inventory_order) {
            inventory++;
        }
        types.performItemClick(types.getAdapter().getView(inventory, null, types), inventory, R.id.inventory_order);
        Screens.waitFor(customers::isFinishing);
        // Hands the customer list's result back to the details screen, which then adds the line to
        // the chosen order.
        shadowOf(details).receiveResult(request.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());

        // once the line is saved, the screen stores the product's inventory entry for the inventory order
        String guid = shadowOf(customers).getResultIntent().getStringExtra("EXTRA_ORDER_GUID");
        // Waits for the inventory entry of product 100 before reading the order whose guid came
        // back in EXTRA_ORDER_GUID.
        Screens.waitFor(() -> ServiceLocator.get(InventoryController.class).getInventoryProduct("100") != null);
        List<OrderItem> items = ServiceLocator.get(OrderController.class).loadOrder(guid).getItems();
        assertEquals(1, items.size());
        assertEquals("100", items.get(0).getProductId());
        assertEquals("100-1", items.get(0).getPartNumber());
        // A single preorder tap adds one line of one unit.
        assertEquals(1, items.get(0).getQuantity());
    }

    @Test
    public void leavingTheDetailsOfAProductWithOnlyPendingUnitsStoresItsInventoryEntry() throws Exception {
        createOrderOfTwoUnits();

        ActivityController<InventoryItemDetailActivity> details =
                Robolectric.buildActivity(InventoryItemDetailActivity.class, InventoryItemDetailActivity.createIntent(context, "100", "100-1")).setup();
        TextView pending = details.get().findViewById(R.id.inventory_item_not_delivered_amount);
        // The two units of the undelivered order show as (2) while product 100 has no inventory
        // entry yet.
        Screens.waitFor(() -> "(2)".contentEquals(pending.getText()));
        assertNull(ServiceLocator.get(InventoryController.class).getInventoryProduct("100"));

        // Pausing and stopping the screen creates the entry, which is polled for below.
        details.pause().stop();
        Screens.waitFor(() -> ServiceLocator.get(InventoryController.class).getInventoryProduct("100") != null);
    }

    /** The text of each row's description, bound as the list binds it. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh view holder is created and bound for each position instead of reading
            // laid-out children, so rows can be read without measuring the list.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            rows.add(((TextView) row.itemView.findViewById(R.id.inventory_item_description)).getText().toString());
        }
        return rows;
    }

    @Test
    public void quantityDescendingSortListsTheLargestQuantityFirst() throws Exception {
        // Quantities 4 and 9, so a descending sort puts product 200 first.
        InventoryProduct gloss = new InventoryProduct("100", "100-1");
        gloss.setQuantity(4);
        run(new ProductUpdateTask(context, gloss));
        InventoryProduct cream = new InventoryProduct("200", "200-1");
        cream.setQuantity(9);
        run(new ProductUpdateTask(context, cream));
        Activity inventory = open(InventoryActivity.class, new Intent(context, InventoryActivity.class));
        RecyclerView list = inventory.findViewById(R.id.inventory_list_recyclerview);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 2);

        shadowOf(inventory).clickMenuItem(R.id.action_sort);
        ShadowActivity.IntentForResult request = shadowOf(inventory).getNextStartedActivityForResult();
        Activity sort = open(InventoryActionActivity.class, request.intent);
        RecyclerView criteria = sort.findViewById(R.id.inventory_sort_recyclerview);
        // Lays out the sort criteria so their rows exist as children that can be matched by title.
        criteria.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        criteria.layout(0, 0, 320, 470);
        String label = context.getString(R.string.inventory_sort_quantity_descending);
        // Clicks only the row whose title matches the descending-quantity label.
        for (int i = 0; i < criteria.getChildCount(); i++) {
            View row = criteria.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.sort_criterion_title)).getText().toString())) {
                row.performClick();
            }
        }
        // Delivers the sort screen's result back to the inventory list, which then reorders its
        // rows.
        shadowOf(inventory).receiveResult(request.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());

        // Polled because the reordering may land after the result is handed over; product 200's
        // row must come first and product 100's second.
        Screens.waitFor(() -> rows(list).get(0).contains("Night Cream"));
        assertTrue(rows(list).get(1).contains("Lip Gloss"));
    }
}
