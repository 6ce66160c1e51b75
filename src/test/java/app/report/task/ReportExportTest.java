/*
 * Generates the inventory and sales reports as CSV through ReportGenerateTask and reads the file
 * written to the app's "reports" folder. Setup syncs the catalog and saves product 200 at quantity
 * 2 so the inventory report has a row. The sales tests put orders on the back office, pull them
 * with OrderSyncTask2, wait until each is stored, then check line amounts, per-customer and grand
 * totals, and quote escaping inside a cell. The last test recreates both report screens and counts
 * the pages left in the content frame.
 */
package app.report.task;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.reports.ui.ReportInputsActivity;
import com.torderio.marykayandroid.reports.ui.ReportsDisplayActivity;

import app.account.task.OrderSyncTask2;
import app.base.ServiceLocator;
import app.customers.model.Customer;
import app.inventory.model.InventoryProduct;
import app.inventory.task.ProductUpdateTask;
import app.order.controller.OrderController;
import app.product.task.CatalogSyncTest;
import app.product.task.ProductSyncTask;
import app.report.model.ReportOutcome;
import app.report.model.ReportRequest;
import app.util.misc.DateUtils2;
import backoffice.Consultants;
import backoffice.OrderDesk;

/**
 * The inventory and sales reports, generated and exported as the report screen does. (The PDF export
 * needs the platform's PDF renderer, which Robolectric does not have.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExportTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CatalogSyncTest.signedInWithCatalog();
        run(new ProductSyncTask(context));
        // Product 200 at quantity 2 gives the inventory report its "Night Cream" row.
        InventoryProduct item = new InventoryProduct("200", "200-1");
        item.setQuantity(2);
        run(new ProductUpdateTask(context, item));
    }

    @Test
    public void inventoryReportAsCsv() throws Exception {
        // Type 2 is the inventory report and format 1 the CSV export, as used throughout these
        // tests.
        ReportRequest request = new ReportRequest(2);
        request.setFormat(1);
        ReportOutcome csv = run(new ReportGenerateTask(request));
        assertNotNull(csv.getUri());
        File[] files = new File(context.getFilesDir(), "reports").listFiles();
        // Expects the export to leave exactly one file in the reports folder.
        assertEquals(1, files.length);
        // ISO-8859-1 maps every byte to one character and never fails to decode, so the text
        // search works whatever bytes the export wrote.
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Night Cream"));
    }

    /**
     * One order line: product id, part number, quantity and the line total as a number.
     */
    private static JsonObject item(String productId, String partNumber, int quantity, double total) {
        JsonObject item = new JsonObject();
        item.addProperty("Product", productId);
        item.addProperty("PartNumber", partNumber);
        item.addProperty("Quantity", quantity);
        item.addProperty("Total", total);
        return item;
    }

    /** An order of the customer as the back office holds it. */
    private static JsonObject order(String guid, String customerGuid, String firstName, JsonObject... items) {
        JsonObject order = new JsonObject();
        order.addProperty("OrderGuid", guid);
        order.addProperty("CustomerGuid", customerGuid);
        // Both dates are now, formatted as ISO 8601 strings.
        order.addProperty("OrderDate", DateUtils2.formatIso8601(new Date()));
        order.addProperty("LastModified", DateUtils2.formatIso8601(new Date()));
        order.addProperty("OrderType", "Inventory");
        order.addProperty("OrderStatus", 2);
        order.addProperty("PaymentStatus", "NA");
        order.addProperty("DeliveryStatus", "NotDelivered");
        order.addProperty("FirstName", firstName);
        // The fixed last name makes each report name read as the first name followed by "Lee".
        order.addProperty("LastName", "Lee");
        JsonArray lines = new JsonArray();
        for (JsonObject item : items) {
            lines.add(item);
        }
        order.add("Items", lines);
        return order;
    }

    /** Puts the orders on the back office and waits until the app's order sync has stored them. */
    private void pull(JsonObject... orders) throws Exception {
        for (JsonObject order : orders) {
            OrderDesk.get().putOrder(Consultants.get().firstKey(), order);
        }
        // Storage is polled below rather than taken as done once this task returns.
        run(new OrderSyncTask2(context, 0));
        for (JsonObject order : orders) {
            Screens.waitFor(() -> ServiceLocator.get(OrderController.class).loadOrder(order.get("OrderGuid").getAsString()) != null);
        }
    }

    /** The sales report (0 detail, 1 summary) of the customers, exported as CSV. */
    private String salesCsv(int type, String... customerGuids) throws Exception {
        // Each customer carries only its guid, which is all the request needs to pick its orders.
        ReportRequest request = new ReportRequest(type);
        request.setFormat(1);
        List<Customer> customers = new ArrayList<>();
        for (String guid : customerGuids) {
            Customer customer = new Customer();
            customer.setCustomerGuid(guid);
            customers.add(customer);
        }
        request.setCustomerGuids(customers);
        assertNotNull(run(new ReportGenerateTask(request)).getUri());
        File[] files = new File(context.getFilesDir(), "reports").listFiles();
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void salesReportsOfPulledOrdersShowTheLineAmountsAndTotals() throws Exception {
        // Ann has two orders, 2 units for 24.00 and 1 for 30.00, so 3 units and $54.00; Bea has
        // one order with lines of 12.00 and 30.00, so 2 units and $42.00; together 5 units and
        // $96.00.
        pull(order("order-1", "c-ann", "Ann", item("100", "100-1", 2, 24.0)),
                order("order-2", "c-ann", "Ann", item("200", "200-1", 1, 30.0)),
                order("order-3", "c-bea", "Bea", item("100", "100-1", 1, 12.0), item("200", "200-1", 1, 30.0)));

        String detail = salesCsv(0, "c-ann", "c-bea");
        assertTrue(detail, detail.contains("\"Ann Lee\",\"100-1\",\"Lip Gloss\",\"2\",\"$24.00\","));
        assertTrue(detail, detail.contains("\"Bea Lee\",\"200-1\",\"Night Cream\",\"1\",\"$30.00\","));
        // The total row leaves name, part and product cells empty and sums quantities 2+1+1+1 = 5
        // and amounts 24+30+12+30 = 96.
        assertTrue(detail, detail.contains("\"\",\"\",\"\",\"5\",\"$96.00\","));
        String summary = salesCsv(1, "c-ann", "c-bea");
        // Summary cells are name, order count, unit count and amount: Ann 2 orders, 3 units,
        // $54.00; Bea 1 order, 2 units, $42.00.
        assertTrue(summary, summary.contains("\"Ann Lee\",\"2\",\"3\",\"$54.00\","));
        assertTrue(summary, summary.contains("\"Bea Lee\",\"1\",\"2\",\"$42.00\","));
        // Matching from the closing quote of the label cell accepts any label before the totals of
        // 3 orders, 5 units and $96.00.
        assertTrue(summary, summary.contains("\",\"3\",\"5\",\"$96.00\","));
    }

    @Test
    public void salesReportWithOneLineExportsIt() throws Exception {
        pull(order("order-1", "c-ann", "Ann", item("100", "100-1", 2, 24.0)));

        String detail = salesCsv(0, "c-ann");
        assertTrue(detail, detail.contains("\"Ann Lee\",\"100-1\",\"Lip Gloss\",\"2\",\"$24.00\","));
    }

    @Test
    public void salesReportKeepsAQuotedNicknameInItsOwnCell() throws Exception {
        pull(order("order-1", "c-ann", "Ann \"Annie\"", item("100", "100-1", 2, 24.0)));

        String detail = salesCsv(0, "c-ann");
        // Each quote inside a cell is doubled, so the name with the quoted nickname stays in one
        // quoted cell.
        assertTrue(detail, detail.contains("\"Ann \"\"Annie\"\" Lee\",\"100-1\",\"Lip Gloss\",\"2\",\"$24.00\","));
    }

    /** The fragments the screen holds after the system recreated it, as on a rotation. */
    private static int pagesAfterRecreate(Class<? extends FragmentActivity> type, Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state before anything
        // is checked.
        ActivityController<? extends FragmentActivity> screen = Robolectric.buildActivity(type, intent).setup();
        Screens.settle();
        // The user closes the dialog the screen may have opened at start, then turns the device.
        Fragment dialog = screen.get().getSupportFragmentManager().findFragmentByTag("TAG_INACTIVE_SUBSCRIPTION");
        if (dialog != null) {
            ((DialogFragment) dialog).dismiss();
            Screens.waitFor(() -> true);
        }
        screen.recreate();
        Screens.settle();
        int pages = 0;
        for (Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
            // Only fragments in content_frame count, so the dismissed dialog and other containers
            // are left out; more than 1 means a restored page and a newly added one share the
            // frame.
            if (page.getId() == R.id.content_frame) {
                pages++;
            }
        }
        return pages;
    }

    @Test
    public void reportScreensShowOnePageAfterARotation() {
        // Opens the inputs screen for report type 2, the inventory report.
        assertEquals(1, pagesAfterRecreate(ReportInputsActivity.class, ReportInputsActivity.createIntent(context, 2)));
        ReportRequest request = new ReportRequest(2);
        request.setFormat(1);
        assertEquals(1, pagesAfterRecreate(ReportsDisplayActivity.class, ReportsDisplayActivity.newIntent(context, request)));
    }
}
