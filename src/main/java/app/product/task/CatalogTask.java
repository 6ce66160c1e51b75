package app.product.task;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.Product;

/**
 * A catalog task that searches the products in the catalog for a query and returns the
 * deduplicated results paired with the query.
 */
public class CatalogTask extends BaseProductTask<Pair<List<Product>, String>, Void> {

    private final String key;
    private String cachedTaskKey;

    /**
     * Create a new instance with the query string to be searched.
     *
     * @param context           the current context
     * @param key               the search query text
     */
    public CatalogTask(Context context, String key) {
        this.key = key;
    }

    /**
     * Unique string key.
     * @return &lt;ClassName&gt;&lt;Timestamp&gt;
     */
    @Override
    public String getKey() {
        if (cachedTaskKey == null) {
            // The timestamp keeps keys from different instances apart unless two are created in
            // the same millisecond. Caching keeps one instance's key stable.
            cachedTaskKey = CatalogTask.class.getCanonicalName() + System.currentTimeMillis();
        }
        return cachedTaskKey;
    }

    @Override
    public void run() {
        List<Product> searchResults = getProductStore().searchProducts(key);

        // The search can return the same product more than once, so remove the duplicates.
        searchResults = dedupeProducts(searchResults);
        // The query is paired with the results so the callback can tell which search they answer.
        Pair<List<Product>, String> returnMe = new Pair<>(searchResults, key);
        getCallback().onCompletion(getKey(), returnMe);
    }

    /**
     * For each product, scans the whole list for entries with the same display name and product ID
     * and keeps the one with the latest expiration date. For example, two "Lip"/"12" entries
     * expiring at 5 and 9 yield only the one at 9. This runs in O(n²), and the result follows
     * HashMap order, not search order.
     */
    private List<Product> dedupeProducts(List<Product> productsToDedupe) {
        Map<String, Product> unique = new HashMap<>();
        for (Product p : productsToDedupe) {
            for (Product p2 : productsToDedupe) {
                if (p.getFullDisplayName().equals(p2.getFullDisplayName())
                        && p.getProductId().equals(p2.getProductId())) {
                    // Want the newer one
                    if (p.getExpirationDate() < p2.getExpirationDate()) {
                        p = p2;
                    }
                }
            }
            if (!unique.containsKey(p.getFullDisplayName() + p.getProductId())) {
                unique.put(p.getFullDisplayName() + p.getProductId(), p);
            }
        }

        return new ArrayList<>(unique.values());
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
