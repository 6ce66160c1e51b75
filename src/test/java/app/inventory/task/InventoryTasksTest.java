/*
 * Drives the inventory tasks against a signed-in session whose catalog is already synced, so saved
 * items can be paired with catalog products. ProductUpdateTask saves items, LoadSessionTask
 * returns a pair of catalog products and an InventoryProductMap, ProductSorter orders them, and
 * InventorySyncAgent pushes local changes and pulls the server inventory. The shared run helper
 * executes each task and hands back its result.
 */
package app.inventory.task;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.model.AuthResult;
import app.base.ServiceLocator;
import app.inventory.db.InventoryProductTable;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;
import app.inventory.model.InventorySortOrder;
import app.inventory.ui.InventoryController;
import app.model.Product;
import app.product.task.CatalogSyncTest;
import app.product.task.ProductSyncTask;

/** The inventory list: items saved, loaded with their catalog products, sorted and synced with the back office. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTasksTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Sign-in and catalog publishing must come before ProductSyncTask, which stores the
        // products that saved items are paired with.
        CatalogSyncTest.signedInWithCatalog();
        run(new ProductSyncTask(context));
    }

    /**
     * Saves one item at the given quantity and fails the test when the update task reports false.
     */
    private void save(String productId, String partNumber, int quantity) throws Exception {
        InventoryProduct item = new InventoryProduct(productId, partNumber);
        item.setQuantity(quantity);
        assertTrue(run(new ProductUpdateTask(context, item)));
    }

    /**
     * Reduces products to their ids so an order compares as one string such as "[200, 100]".
     */
    private static List<String> ids(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product p : products) {
            ids.add(p.getProductId());
        }
        return ids;
    }

    @Test
    public void saveLoadAndSortByQuantity() throws Exception {
        save("100", "100-1", 5);
        save("200", "200-1", 2);

        Pair<List<Product>, InventoryProductMap> loaded = run(new LoadSessionTask(context));
        assertEquals(2, loaded.first.size());
        assertEquals(5, loaded.second.getProduct("100").getQuantity());
        // A saved item stays dirty until a sync pushes it.
        assertTrue(loaded.second.getProduct("100").isDirty());

        List<Product> byQuantity = run(ProductSorter.create(loaded.first, loaded.second,
                Collections.<String, Integer>emptyMap(), InventorySortOrder.QUANTITY_ASCENDING));
        // Quantities 2 and 5 in ascending order put product 200 first.
        assertEquals("[200, 100]", ids(byQuantity).toString());
        List<Product> byName = run(ProductSorter.create(loaded.first, loaded.second,
                Collections.<String, Integer>emptyMap(), InventorySortOrder.NAME_DESCENDING));
        // Descending by name, "Night Cream" (200) comes before "Lip Gloss" (100), giving the same
        // order as by quantity.
        assertEquals("[200, 100]", ids(byName).toString());
    }

    @Test
    public void syncPushesLocalChangesAndPullsTheServerInventory() throws Exception {
        save("100", "100-1", 4);
        AuthResult<Boolean> first = run(new InventorySyncAgent(context));
        assertTrue(first.getResult());
        InventoryController controller = ServiceLocator.get(InventoryController.class);
        // After a successful push the controller must report no dirty records.
        assertFalse(controller.hasDirtyRecords());

        // A second device: nothing stored locally, everything comes from the back office.
        context.getContentResolver().delete(InventoryProductTable.CONTENT_URI, null, null);
        // With the local table emptied, this sync can only get item 100 from the back office, so
        // quantity 4 shows the first push reached it.
        run(new InventorySyncAgent(context));
        InventoryProduct pulled = controller.loadInventoryFromDb().getProduct("100");
        assertEquals(4, pulled.getQuantity());
        // A pulled item matches the server, so it is not dirty.
        assertFalse(pulled.isDirty());
    }
}
