package app.product.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.catalog.route.ProductCatalogController;
import app.model.Product;

/**
 * Parse the json of the saved products to the model objects to match the ones in the catalog.
 */
public class ProductJsonParseTask extends BaseProductTask<List<Product>, Void> {

    private final static String TAG = ProductJsonParseTask.class.getSimpleName();

    private String json;
    private String cachedKey;
    private String groupProductId;
    private String groupPartNumber;
    private boolean includeHidden = false;

    /**
     * Create an instance of the saved product task.
     *
     * @param jsonParameters the {@link org.json.JSONArray} of product ids and part numbers
     * @param includeHidden  include the hidden products
     * @param groupProductId  the product id of the shown product, whose category link is read
     * @param groupPartNumber the part number of the shown product
     */
    public ProductJsonParseTask(String jsonParameters, boolean includeHidden, String groupProductId, String groupPartNumber) {
        this.json = jsonParameters;
        this.includeHidden = includeHidden;
        this.groupProductId = groupProductId;
        this.groupPartNumber = groupPartNumber;
    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key carries no argument values, so all instances sharing a controller class
            // share one key.
            cachedKey = ProductJsonParseTask.class.getCanonicalName() + getProductStore().getClass().getCanonicalName();
        }
        return cachedKey;
    }

    @Override
    public void run() {
        List<Product> productList = new ArrayList<>();
        try {
            // Expects an array of objects, each holding "ProductId" and "PartNumber" strings.
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element throws ClassCastException, which is not caught here.
                String productId = ((JSONObject) jsonArray.get(i)).getString("ProductId");
                String partNumber = ((JSONObject) jsonArray.get(i)).getString("PartNumber");
                Product p = (getProductStore()).getProductDetail(productId, partNumber, includeHidden, groupProductId, groupPartNumber);
                // Entries with no matching product are skipped.
                if (p != null) {
                    productList.add(p);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the error is logged and products found before it are kept.
            Log.e(TAG, e.toString());
        }

        /*Sort the Products by product Rank if Product Ranks are the same then sort by Product Shade name
        * */
        Collections.sort(productList, new Comparator<Product>() {
            @Override
            public int compare(Product product1, Product product2) {
                // For example, ranks 2, 1, 1 with shades "b" and "A" on the two rank-1 products
                // sort as 1/"A", 1/"b", 2. Shade names must be non-null whenever ranks tie.
                if (product1.getConsultantProductRank()== product2.getConsultantProductRank()) {
                    return product1.getShadeName().compareToIgnoreCase(product2.getShadeName());
                } else {
                    return Integer.compare(product1.getConsultantProductRank(), product2.getConsultantProductRank());
                }
            }
        });


        // A list is always delivered, empty when nothing parsed or matched.
        getCallback().onCompletion(getKey(), productList);
    }

    /**
     * Do nothing.
     */
    @Override
    public void cancel() {

    }

    /**
     * Do nothing.
     */
    @Override
    public void onFinish() {

    }
}
