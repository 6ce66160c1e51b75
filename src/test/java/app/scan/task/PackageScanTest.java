/*
 * Checks the carton scan against a signed-in session with a synced catalog and one carton shipped
 * as "C-1" holding three units of product 100. FetchPackageTask looks a carton up by number and
 * ties its lines to catalog products. AddPackageTask adds its quantities to the inventory, and
 * IsPackageAddedTask reports whether a carton was added. A screen test drives PackageScanActivity
 * through an offline scan and its connection dialog, then a second scan once back online.
 */
package app.scan.task;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.auth.model.AuthResult;
import app.base.ServiceLocator;
import app.carton.model.Carton;
import app.inventory.ui.InventoryController;
import app.prefs.AppPreferences;
import app.product.task.CatalogSyncTest;
import app.product.task.ProductSyncTask;
import backoffice.Catalog;

/** A shipped carton looked up by its number and added to the inventory once. */
@RunWith(RobolectricTestRunner.class)
public class PackageScanTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CatalogSyncTest.signedInWithCatalog();
        run(new ProductSyncTask(context));
        // The carton has a tracking number besides its carton number; the added check below
        // queries by that tracking number.
        Catalog.get().ship("C-1", (JsonObject) JsonParser.parseString("{\"CartonNumber\":\"C-1\",\"TrackingNumber\":\"1Z9\","
                + "\"Products\":[{\"ProductId\":\"100\",\"PartNumber\":\"100-1\",\"Quantity\":3}]}"));
    }

    @Test
    public void scanAddsTheCartonToTheInventory() throws Exception {
        AuthResult<Carton> fetched = run(new FetchPackageTask("C-1"));
        Carton carton = fetched.getResult();
        assertEquals(Carton.CartonStatus.VALID, carton.getStatus());
        // getOwner ties the carton line to the synced catalog product, which supplies the display
        // name.
        assertEquals("Lip Gloss", carton.getProducts().get(0).getOwner().getFullDisplayName());

        // Before adding, the carton is not reported as added.
        assertFalse(run(new IsPackageAddedTask("C-1")));
        assertTrue(run(new AddPackageTask(context, carton)));
        // After adding, the lookup by tracking number "1Z9" reports the carton as added.
        assertTrue(run(new IsPackageAddedTask("1Z9")));
        // This test saves nothing else for product 100, so the stored quantity equals the carton's
        // 3 units.
        assertEquals(3, ServiceLocator.get(InventoryController.class).loadInventoryFromDb().getProduct("100").getQuantity());
    }

    @Test
    public void unknownCartonIsNotFound() throws Exception {
        // A number never shipped yields a carton with status NOT_FOUND in the result.
        assertEquals(Carton.CartonStatus.NOT_FOUND, run(new FetchPackageTask("C-404")).getResult().getStatus());
    }

    @Test
    public void scanningGoesOnAfterTheConnectionDialogIsClosed() {
        // Cleared before the screen starts, so no first-time tutorial is requested during the
        // scans.
        AppPreferences.setRequestPackageScanTutorialFirstTime(context, false);
        PackageScanActivity scan = Robolectric.buildActivity(PackageScanActivity.class, new Intent(context, PackageScanActivity.class)).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored for the second scan.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // scanned while offline: the connection dialog, closed with OK
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scan.handleResult(new Result("C-1", null, null, BarcodeFormat.CODE_128));
        Screens.waitFor(() -> scan.getSupportFragmentManager().findFragmentByTag("INTERNET_CONNECTION_DIALOG") != null);
        DialogFragment dialog = (DialogFragment) scan.getSupportFragmentManager().findFragmentByTag("INTERNET_CONNECTION_DIALOG");
        // Clicks through the dialog's own view, so its handler runs as it would for a tap.
        dialog.getDialog().findViewById(R.id.mary_kay_dialog_button_negative).performClick();

        // back online, the next scan is looked up
        shadowOf(connectivity).setActiveNetworkInfo(online);
        scan.handleResult(new Result("C-1", null, null, BarcodeFormat.CODE_128));
        TextView carton = scan.findViewById(R.id.package_carton_id);
        // Polls until the carton id field shows "C-1", which shows the second scan was handled
        // after the dialog closed.
        Screens.waitFor(() -> "C-1".contentEquals(carton.getText()));
    }
}
