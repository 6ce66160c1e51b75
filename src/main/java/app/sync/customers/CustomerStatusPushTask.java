package app.sync.customers;

import java.util.List;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.customers.model.Customer;
import app.search.model.SearchErrorInfo;

/**
 * Posts each pending customer, then its photo if one is pending, and records a push status per
 * customer. It finishes with one AUTH_OK result holding the last error info, or with an
 * AUTH_FAILURE at the first 401.
 */
public class CustomerStatusPushTask extends RepoTask<AuthResult<SearchErrorInfo>, Void> {

    private String canonicalName;

    private static final String TAG= CustomerStatusPushTask.class.getSimpleName();

    /**
     * The status written depends only on the error id and the customer's current push status.
     */
    private void updateSyncStatus(Customer customer, SearchErrorInfo errorInfo){
        int pushStatus= 0;
        if (errorInfo.getErrorId().equals("CustomersV1_CustomerHelper_CantFindCustomer")){
            pushStatus=1;
        }else {

            if (customer.getPushStatus() == 2) {
                pushStatus = 5;
            } else {
                pushStatus = 4;
            }
        }
        getRepo().updatePushStatus(customer.getCustomerGuid(), pushStatus);
    }

    protected void reportAuthFailure(SearchErrorInfo info) {
        AuthResult<SearchErrorInfo> result = new AuthResult<SearchErrorInfo>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(info);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        if (canonicalName== null){
            canonicalName = CustomerStatusPushTask.class.getCanonicalName()+
                    getRepo().getClass().getCanonicalName();
        }
        return canonicalName;
    }

    @Override
    public void run() {
        //we need to get customers that are pending push
        List<Customer> customers= getRepo().getCustomersPendingPush();
        // This initial value is what gets returned only when nothing is pending.
        SearchErrorInfo errorInfo= new SearchErrorInfo();

        //now iterate calling post to the API
        for (Customer customer : customers){
            errorInfo= getRepo().postCustomer(customer);
            // isSuccessful() true is treated as a successful post. Push status is reset to 0, and
            // only then is the photo sent.
            if (errorInfo.isSuccessful()){
                getRepo().updatePushStatus(customer.getCustomerGuid(), 0);

                // Photo status 0 means nothing to send. It is reset to 0 only when
                // postCustomerPhoto returns true.
                if (customer.getPhotoPushStatus() != 0){
                    try {
                        boolean photoStatus= getRepo().postCustomerPhoto(customer);
                        if (photoStatus){
                            getRepo().updatePhotoPushStatus(customer.getCustomerGuid(), 0);
                        }
                    } catch (AuthException e) {
                        reportAuthFailure(errorInfo);
                        return;
                    }
                }
            }else {
                // Codes other than 401, 400 and 404 leave the push status unchanged.
                if (errorInfo.getStatusCode() == 401){
                    reportAuthFailure(errorInfo);
                    return;
                }else if (errorInfo.getStatusCode() == 400){
                    updateSyncStatus(customer, errorInfo);
                }else if (errorInfo.getStatusCode() == 404){
                    updateSyncStatus(customer, errorInfo);
                }
            }
        }

        AuthResult<SearchErrorInfo> result =new AuthResult<SearchErrorInfo>();
        result.setStatus(AuthStatus.AUTH_OK);

        // With nothing pending, the result is marked successful. CustomerPushTask treats that as
        // success and advances the stored time.
        if (customers.isEmpty()){
            errorInfo.setSuccessful(true);
        }
        result.setResult(errorInfo);
        getCallback().onResult(getKey(), result);

    }

    @Override
    public void cancel() {

    }

    @Override
    public void onCleanup() {

    }
}
