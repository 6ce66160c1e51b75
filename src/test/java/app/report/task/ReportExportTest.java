package app.report.task;

import static app.teltetix.task.SixThingsTasksTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.inventory.model.InventoryProduct;
import app.inventory.task.ProductUpdateTask;
import app.product.task.CatalogSyncTest;
import app.product.task.ProductSyncTask;
import app.report.model.ReportOutcome;
import app.report.model.ReportRequest;

/**
 * The inventory detail report, generated and exported as the report screen does. (The PDF export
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
        InventoryProduct item = new InventoryProduct("200", "200-1");
        item.setQuantity(2);
        run(new ProductUpdateTask(context, item));
    }

    @Test
    public void inventoryReportAsCsv() throws Exception {
        ReportRequest request = new ReportRequest(2);
        request.setFormat(1);
        ReportOutcome csv = run(new ReportGenerateTask(request));
        assertNotNull(csv.getUri());
        File[] files = new File(context.getFilesDir(), "reports").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Night Cream"));
    }
}
