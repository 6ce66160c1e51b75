package com.torderio.marykayandroid.catalog.ui;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.account.task.CreateOrderTask;
import app.customers.model.Customer;
import app.inventory.model.InventoryAlert;
import app.inventory.model.InventoryProduct;
import app.inventory.task.ProductUpdateTask;
import app.product.task.CatalogSyncTest;
import app.product.task.ProductSyncTask;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.report.model.ReportRequest;
import app.teltetix.task.LoadAllTask;

/** The catalog, inventory, package scan, report, six things, retinol and referral screens open as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class CatalogInventoryScreensTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CatalogSyncTest.signedInWithCatalog();
        run(new ProductSyncTask(context));
    }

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
        for (int i = 0; i < 300 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void inventoryListShowsTheSavedItems() throws Exception {
        InventoryProduct item = new InventoryProduct("100", "100-1");
        item.setQuantity(3);
        run(new ProductUpdateTask(context, item));
        Activity inventory = open(InventoryActivity.class, new Intent(context, InventoryActivity.class));
        RecyclerView list = inventory.findViewById(R.id.inventory_list_recyclerview);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void sixThingsBoardStoresANewThingAndAsksBeforeLeaving() throws Exception {
        TelteTixActivity board = (TelteTixActivity) open(TelteTixActivity.class, new Intent(context, TelteTixActivity.class));
        Bubble created = new Bubble();
        created.bubbleId = 2;
        created.text = "Call Ann";
        board.onBubbleCreated(created, false);
        List<Bubble> stored = run(new LoadAllTask());
        for (int i = 0; i < 300 && stored.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = run(new LoadAllTask());
        }
        assertEquals("Call Ann", stored.get(0).text);

        board.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(board.getSupportFragmentManager().findFragmentByTag("warningDialog"));
    }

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
    public void replenishmentListsThePeriodsSalesWithTheirTotal() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerGuid(UUID.randomUUID().toString());
        Order order = Order.createSalesTicket(customer, "author", Order.OrderType.INVENTORY, UUID.randomUUID().toString(), 0);
        OrderItem item = new OrderItem();
        item.setProductId("100");
        item.setPartNumber("100-1");
        item.setQuantity(2);
        order.addItem(item);
        run(new CreateOrderTask(context, order));

        Activity replenishment = open(ReplenishmentOrderActivity.class, ReplenishmentOrderActivity.createIntent(context));
        TextView amountDue = replenishment.findViewById(R.id.replenishment_order_amount_due);
        Screens.waitFor(() -> "$24.00".contentEquals(amountDue.getText()));
    }
}
