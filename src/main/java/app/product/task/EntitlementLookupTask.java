package app.product.task;

import java.util.List;

import app.model.Category;

/**
 * Task to look up the category list for a lookup key from the product catalog controller.
 */
public class EntitlementLookupTask extends BaseProductTask<List<Category>, Void> {

    @SuppressWarnings("all")
    private static final String TAG = EntitlementLookupTask.class.getSimpleName();

    private String cachedKey;
    private boolean includeHidden = false;
    /**
     * Both defaults are overwritten by the only constructor.
     */
    private String lookupKey = "";

    /**
     * Default lookup of the categories of the lookup key.
     *
     * @param lookupKey     category name to search
     * @param includeHidden include hidden categories
     */
    public EntitlementLookupTask(String lookupKey, boolean includeHidden) {
        this.lookupKey = lookupKey;
        this.includeHidden = includeHidden;
    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // Neither lookupKey nor includeHidden is part of the key, so instances with different
            // arguments share it.
            cachedKey = EntitlementLookupTask.class.getCanonicalName() +
                    getProductStore().getClass().getCanonicalName();
        }
        return cachedKey;
    }

    @Override
    public void run() {
        // The category tree goes to the callback exactly as the controller returns it.
        getCallback().onCompletion(getKey(), getProductStore().getCategoryTree(lookupKey, includeHidden));
    }

    @Override
    public void cancel() {
        // No need to do anything.
    }

    @Override
    public void onFinish() {
        // No need to do anything.
    }
}
