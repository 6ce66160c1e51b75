/*
 * Publishes a two-product catalog on the local back office, signs the consultant in, and checks
 * the catalog tasks: the sync, category browsing, product lists, search and product detail.
 * signedInWithCatalog is static and shared as setup by other tests, and its steps run in order:
 * the host starts, the catalog is published as version "7", the API token is parsed from an issued
 * sign-in code, then an authenticated check stores the profile. The second test syncs again while
 * the back office still has version "7" and checks the stored catalog is still there.
 */
package app.product.task;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.torderio.marykayandroid.core.ui.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.AuthenticatedTask;
import app.auth.task3.AuthCheckTask;
import app.base.ServiceLocator;
import app.catalog.route.ProductVersionRepository;
import app.model.Category;
import app.model.Product;
import app.search.model.SearchResultItem;
import app.session.AppSession;
import app.sync.model.SyncResult;
import backoffice.Catalog;
import backoffice.Consultants;
import backoffice.SignIn;

/** The catalog pulled from the back office, then browsed and searched as the catalog screens do. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {

    /**
     * Only product 100 has a shade, and its name and description are the only text holding
     * "gloss"; the search and detail assertions rely on both.
     */
    static final String PRODUCTS = "[{\"ProductId\":\"100\",\"PartNumber\":\"100-1\",\"DisplayPartNumber\":\"100-1\","
            + "\"DisplayName\":\"Lip Gloss\",\"Description\":\"A shiny gloss.\",\"ImageUrl\":\"http://localhost/img/lip gloss.jpg\",\"Price\":12.0,\"AvailableForCDS\":true,\"Shade\":{\"ShadeName\":\"Red\"},"
            + "\"ExpirationDate\":\"2099-01-01T00:00:00.000Z\"},"
            + "{\"ProductId\":\"200\",\"PartNumber\":\"200-1\",\"DisplayPartNumber\":\"200-1\",\"DisplayName\":\"Night Cream\",\"Description\":\"A rich cream.\",\"ImageUrl\":\"http://localhost/img/cream.jpg\","
            + "\"Price\":30.0,\"AvailableForCDS\":true,\"ExpirationDate\":\"2099-01-01T00:00:00.000Z\"}]";
    /**
     * Skin Care holds product 200 directly, while Makeup holds only a Lips subcategory with
     * product 100; SortOrder 1 and 2 set the top-level order the browse assertion expects.
     */
    static final String CATEGORIES = "[{\"Id\":\"SkinCare\",\"DisplayName\":\"Skin Care\",\"SortOrder\":1,"
            + "\"Products\":[{\"ProductId\":\"200\",\"PartNumber\":\"200-1\"}]},"
            + "{\"Id\":\"Makeup\",\"DisplayName\":\"Makeup\",\"SortOrder\":2,\"Categories\":[{\"Id\":\"Lips\","
            + "\"DisplayName\":\"Lips\",\"SortOrder\":1,\"Products\":[{\"ProductId\":\"100\",\"PartNumber\":\"100-1\"}]}]}]";

    private Context context;

    /** Starts a clean back office with a published catalog and signs the consultant in. */
    public static void signedInWithCatalog() throws Exception {
        Screens.host();
        // Published as version "7", the value the version test compares against.
        Catalog.get().publish("7", (JsonArray) JsonParser.parseString(PRODUCTS), (JsonArray) JsonParser.parseString(CATEGORIES));
        AppSession session = ServiceLocator.get(AppSession.class);
        // A null token would mean the issued code was refused, and the authenticated task below
        // would have no session.
        assertNotNull(session.parseApiToken(SignIn.get().issueCode(Consultants.get().firstKey())));
        // The consultant's profile, as the sign-in flow stores it.
        Context context = RuntimeEnvironment.getApplication();
        // Runs only after the token is parsed, since AuthenticatedTask runs the check with that
        // session.
        assertTrue(run(new AuthenticatedTask<>(context, session, new AuthCheckTask(context))).getResult());
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        signedInWithCatalog();
    }

    /**
     * Maps a mixed list to ids: categories by getId, products by getProductId, and anything else
     * is cast to SearchResultItem, so an object of another type throws ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof Category ? ((Category) item).getId()
                    : item instanceof Product ? ((Product) item).getProductId() : ((SearchResultItem) item).getId());
        }
        return names;
    }

    @Test
    public void syncThenBrowseSearchAndShowDetail() throws Exception {
        AuthResult<SyncResult<Boolean>> sync = run(new ProductSyncTask(context));
        assertEquals(AuthStatus.AUTH_OK, sync.getStatus());

        // Root categories come back by SortOrder, SkinCare (1) before Makeup (2).
        assertEquals("[SkinCare, Makeup]", names(run(new EntitlementLookupTask("TOP_LEVEL", true))).toString());
        // Makeup holds no products of its own, only the Lips subcategory.
        assertEquals("[Lips]", names(run(new EntitlementLookupTask("Makeup", true))).toString());
        assertEquals("[100]", names(run(new ProductListTask("Lips"))).toString());
        // Product 100 is the only product with "gloss" in its name or description, so it is the
        // single hit.
        assertEquals("[100]", names(run(new ProductSearchTask("gloss", ""))).toString());

        Product detail = run(new ProductDetailTask("100", "100-1"));
        // The shade name comes from the nested Shade object of product 100.
        assertEquals("Red", detail.getShadeName());
    }

    @Test
    public void anUnchangedVersionKeepsTheStoredCatalog() throws Exception {
        run(new ProductSyncTask(context));
        ProductVersionRepository versions = ServiceLocator.get(ProductVersionRepository.class);
        // An hour later the version is asked for again; the back office still has version 7.
        versions.saveVersion("7", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        assertEquals(AuthStatus.AUTH_OK, run(new ProductSyncTask(context)).getStatus());
        // The version stays "7" and Lips still lists product 100, so the stored catalog was kept.
        assertEquals("7", versions.getVersion().first);
        assertEquals("[100]", names(run(new ProductListTask("Lips"))).toString());
    }
}
