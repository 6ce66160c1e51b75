package app.inventory.task;

import android.content.Context;

import app.analytics2.DynatraceActionTracker;
import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.base.ServiceLocator;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;
import app.sync.LastUpdateStore;
import app.util.misc.Triple;
import app.net.util.ConnectivityUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Syncs inventory with the backend. Under LOCK it pulls the server inventory, drops server entries
 * for locally dirty products, writes the rest to the database, then pushes the dirty products and
 * clears their flags only if the push reports success.
 */
public class InventorySyncAgent extends BaseRepositoryTask<AuthResult<Boolean>, Void> {
    /**
     * Static, so it serializes syncs across every instance, and other code can synchronize on it
     * too.
     */
    public static final Object LOCK = new Object();
    private LastUpdateStore timestampStore = ServiceLocator.get(LastUpdateStore.class);

    private String key;

    public InventorySyncAgent(Context context) {
        super(context);
    }


    @Override
    public String getKey() {
        if(key == null) {
            // Built from the class name only, so every instance delivers under the same key.
            key = InventorySyncAgent.class.getCanonicalName();
        }
        return key;
    }

    @Override
    protected void onRefreshSuccess() {
        synchronized(LOCK) {
            boolean dataUpdated = false;

            // fetch the up to date inventory, even if we haven't been notified that it's
            // changed
            if (!ConnectivityUtil.isConnected(getContext())) {
                // we aren't connected to the internet, so report success without syncing
                AuthResult<Boolean> result = new AuthResult<Boolean>();
                result.setStatus(AuthStatus.AUTH_OK);
                result.setResult(true);

                // post the result
                getCallback().deliver(getKey(), result);
                return;
            }

            InventoryProductMap map = null;
            // Stays false if the fetch throws; in that case both the merge and the push are
            // skipped.
            Boolean valid = false;
            String responseStatus = "";
            try {
                Triple<InventoryProductMap, Boolean, String> fetchResult = getTaskRepository().fetchInventoryFromApi();
                map = fetchResult.first;
                valid = fetchResult.second;
                responseStatus = fetchResult.third;
            } catch(AuthException e) {
                if(canRetry()) {
                    // Returns without delivering a result while the token refresh is underway.
                    refreshToken(true);
                    return;
                } else {
                    onRefreshFailure();
                    return;
                }
            }


            String inventoryStateString = getTaskRepository().getDbInventorySummary();
            DynatraceActionTracker.reportWithInfo("InventorySyncAgent X " + inventoryStateString, "Before Sync", "Inventory state in DB: " + inventoryStateString);

            List<InventoryProduct> localDirtyInventoryProducts = getTaskRepository().getDirtyProducts();


            // Example: local dirty A, server returns A and B. Only B is written, so server data
            // never overwrites local edits that haven't been sent yet.
            if(null != map && valid) {
                // lop off returned local dirty items from backend returned items
                if (localDirtyInventoryProducts.size() > 0){
                    // remove any items from the response that correspond to local dirty items
                    Iterator localProduct = map.getProducts().iterator();


                    while (localProduct.hasNext()){

                        InventoryProduct product = (InventoryProduct)(localProduct.next());


                        // step through local list, and remove returned items that match
                        for (InventoryProduct dirtyProduct : localDirtyInventoryProducts){

                            if (product.getProductId().equals(dirtyProduct.getProductId()) ){

                                // Removing through the iterator avoids
                                // ConcurrentModificationException; break because one match is
                                // enough.
                                localProduct.remove();
                                break;
                            }
                        }
                    }
                }


                getTaskRepository().writeInventoryToDb(map, "InventorySyncAgent");


                inventoryStateString = getTaskRepository().getDbInventorySummary();
                DynatraceActionTracker.reportWithInfo("InventorySyncAgent X " + inventoryStateString, "After updateInventoryDatabase()", "Inventory state in DB: " + inventoryStateString);


                dataUpdated = true;
            }


            // send local dirty values to the backend
            // if all of the local changes were successfully sent clear the dirty flag in sqlite.

            // if there are any dirty local Items

            if (localDirtyInventoryProducts.size() > 0 && valid){

                try {
                    // The payload is read again here, after the database update. The earlier list
                    // only decides whether to send.
                    InventoryProductMap dirtyProducts = new InventoryProductMap();
                    dirtyProducts.addProducts(getTaskRepository().getDirtyProducts());
                    boolean sent = getTaskRepository().postInventory(dirtyProducts);

                    // if the above responds with success... if not, the dirty items stay flagged
                    // and are sent again next time through.
                    if (sent){
                        getTaskRepository().clearDirtyFlags();
                        dataUpdated = true;
                    }

                } catch(AuthException e) {
                    if(canRetry()) {
                        refreshToken(true);
                        return;
                    } else {
                        onRefreshFailure();
                        return;
                    }
                }
            } else if (!valid) {
                DynatraceActionTracker.reportWithInfo("InventorySyncAgent", " ResponseStatus: " + responseStatus, "localDirtyInventoryProducts.size() is " + localDirtyInventoryProducts.size());
            }


            // Saved on every connected run that doesn't end in an auth failure, including when the
            // fetch was invalid or nothing was sent.
            long timestamp = System.currentTimeMillis();
            timestampStore.saveLastUpdateTime(getContext(), "inventory", timestamp);

            // finally, send the update to the callback
            AuthResult<Boolean> result = new AuthResult<Boolean>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(dataUpdated);  // this is meant to show that currentInventory has been notified of new info

            // post the result
            getCallback().deliver(getKey(), result);
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Boolean> result = new AuthResult<Boolean>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(false);  // this is meant to show that currentInventory hasn't been notified of new info

        // post the result, since there's no result to update
        getCallback().deliver(getKey(), result);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void finish() {

    }
}
