/*
 * Gathers four product lists for one customer from the product store's API fetches into a
 * ProductCollections and hands it to the callback. run() asks the CustomerController for the
 * customer's lifetime value before building the collections, so that call always comes first.
 */
package app.sync.customers;

import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.model.ProductCollections;
import app.product.task.BaseProductTask;

public class CustomerDetailsTask extends BaseProductTask <ProductCollections, Void>{

    private static final String TAG= CustomerDetailsTask.class.getSimpleName();

    private final String customerId;

    private String canonicalName;

    private CustomerController customerDao;

    public CustomerDetailsTask(String customerId){
        this.customerId= customerId;
        this.customerDao = ServiceLocator.get(CustomerController.class);
    }

    /**
     * Makes four separate fetches keyed by customerId and fills the slots in this order: reorder
     * goes to free, previously purchased goes to paid, purchased goes to gift, and customer
     * samples go to sample.
     */
    private ProductCollections buildDetails(){

        ProductCollections productCollections= new ProductCollections();
        productCollections.setFreeProducts(getProductStore().fetchReorderFromApi(customerId));
        productCollections.setPaidProducts(getProductStore().fetchPreviouslyPurchasedFromApi(customerId));
        productCollections.setGiftProducts(getProductStore().fetchPurchasedFromApi(customerId));
        productCollections.setSampleProducts(getProductStore().fetchCustomerSamplesFromApi(customerId));

        return productCollections;
    }

    @Override
    public String getKey() {
        if (canonicalName == null) {
            // Cached on first call. It includes the store class and customerId, so instances
            // for different customers get different keys.
            canonicalName = CustomerDetailsTask.class.getCanonicalName() + getProductStore().getClass().getCanonicalName() + customerId;
        }
        return canonicalName;
    }

    @Override
    public void run() {

        long start= System.currentTimeMillis();

        //calculate lifetime value
        customerDao.getCustomerLifetimeValue(customerId);

        //build details wrapper
        ProductCollections productCollections= buildDetails();

        // The key passed here is the one cached by getKey(), so it matches the key any earlier
        // caller received from this instance.
        getCallback().onResult(getKey(), productCollections);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onCleanup() {

    }
}
