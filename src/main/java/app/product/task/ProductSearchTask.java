package app.product.task;

import java.util.List;

import app.search.model.SearchResultItem;

/**
 * Primary query task, this queries the product catalog controller and returns a possible null list of results.
 */
public class ProductSearchTask extends BaseProductTask<List<SearchResultItem>, Void> {

    private String cachedKey;
    private final String categoryId;
    private final String locale;

    /**
     * Create a new product search instance.
     *
     * @param categoryId the id of the category to search
     * @param searchTerm the search term to search
     */
    public ProductSearchTask(String categoryId, String searchTerm) {
        this.categoryId = categoryId;
        this.locale = searchTerm;

    }

    /**
     * Get the cache key of this instance.
     *
     * @return &lt;ClassName&gt;&lt;ControllerClassName&gt;&lt;Timestamp&gt;
     */
    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The timestamp gives each instance its own key unless two are created in the same
            // millisecond. Caching keeps that key stable afterwards.
            cachedKey = ProductSearchTask.class.getCanonicalName() +
                    getProductStore().getClass().getCanonicalName() +
                    System.currentTimeMillis();
        }
        return cachedKey;
    }

    @Override
    public void run() {
        // The controller's list, possibly null, goes to the callback unchanged.
        List<SearchResultItem> searchResults = getProductStore().getSearchResults(categoryId, locale);
        getCallback().onCompletion(getKey(), searchResults);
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
