/*
 * Builds, at construction, a DELETE for one customer's photo under the signed-in consultant, and
 * getBody sends it. Without an access token no request is built, and getBody returns null without
 * any network call. The request has no body.
 */
package app.consultant.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.customers.model.Customer;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteCustomerPhotoRequest extends BaseController {

    private final Request request;

    public DeleteCustomerPhotoRequest(AppSession session, Customer customer) {
        // Check
        OAuthToken accessToken = session.getAccessToken();
        if (accessToken == null) {
            // Failed to get access token
            request = null;
            return;
        }

        // URL
        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(),
                HttpMethod.DELETE);
        // The path is built from the consultant key and the customer's GUID, so customer must be
        // non-null.
        requestBuilder.appendPath(String.format("/consultants/%s/customers/%s/photo",
                accessToken.getConsultantKey(), customer.getCustomerGuid()));

        // Request
        Request.Builder builder = requestBuilder.buildRequest();
        builder.delete();

        request = builder.build();
    }

    /**
     * Blocks until the server answers. The caller must close the returned Response, and null means
     * no request was built.
     */
    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            // Execute
            return getHttpClient().newCall(request).execute();
        }

        // No request was generated
        return null;
    }
}
