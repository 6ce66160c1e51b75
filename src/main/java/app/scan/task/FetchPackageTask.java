/*
 * Fetches a package's carton by id, resolves product details for a non-null carton, and publishes
 * an AuthResult under a key built from the class name and the id.
 */
package app.scan.task;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.carton.model.Carton;

public class FetchPackageTask extends PackageTask<AuthResult<Carton>, Void> {

    private String packageId;

    public FetchPackageTask(String packageId) {
        this.packageId = packageId;
    }

    @Override
    public String getKey() {
        return FetchPackageTask.class.getCanonicalName() + packageId;
    }

    @Override
    public void run() {

        try {

            Carton carton;

            carton = getPackageController().fetchPackage(packageId);
            // A null carton, from being offline or from a failed request, is still published with
            // AUTH_OK and a null result.
            if (carton != null) {
                getInventoryController().resolveProductDetails(carton);
            }

            AuthResult<Carton> result = new AuthResult<>();
            result.setResult(carton);
            result.setStatus(AuthStatus.AUTH_OK);

            getCallback().publish(getKey(), result);

        } catch (AuthException e) {
            reportAuthFailure();
        }

    }

    /**
     * Publishes AUTH_FAILURE with a null result under the same key, so a listener receives one
     * result on either path.
     */
    private void reportAuthFailure() {
        AuthResult<Carton> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().publish(getKey(), result);
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void cancel() {

    }
}
