/*
 * Looks up quantities for a list of product references through the consultant repository. It
 * delivers the resulting id-to-count map to the callback under a key derived from that list.
 */
package app.inventory.task;

import android.content.Context;

import app.model.ProductRef;

import java.util.List;
import java.util.Map;

public class ProductCountTask extends BaseAsyncTask<Map<String, Integer>, Void> {
    private String key;
    private List<ProductRef> products;

    public ProductCountTask(Context context, List<ProductRef> products) {
        super(context);
        this.products = products;
    }


    @Override
    public String getKey() {
        // The key is built once and cached, so later changes to the list don't alter it; a null
        // list contributes hash 0, giving the class name followed by 0.
        if(key == null) {
            int hash = 0;
            if(products != null) {
                hash = products.hashCode();
            }
            key = ProductCountTask.class.getCanonicalName() + hash;
        }
        return key;
    }

    @Override
    public void run() {
        Map<String, Integer> map = getConsultantRepository().getProductQuantities(products);
        getCallback().deliver(getKey(), map);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void finish() {

    }
}
