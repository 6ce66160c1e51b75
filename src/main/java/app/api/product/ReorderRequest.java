/*
 * Requests the list of one customer's products that are ready to reorder, under the consultant key
 * carried by the session's access token. Construction builds the GET or, without a token, leaves
 * it null; getBody executes it synchronously or returns null.
 */
package app.api.product;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Get a list of Products which are ready to Reorder from this customer
 *
 * GET .../consultants/{consultantKey}/customers/{customerId}/products/reorder
 */
public class ReorderRequest extends BaseController {
    private final Request request;

    public ReorderRequest(AppSession appSession, String customerId) {
        OAuthToken oauthToken = appSession.getAccessToken();
        if (oauthToken != null) {

            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            // customerId is placed into the path as given; an empty string yields
            // /customers//products/reorder after the consultant key.
            builder.appendPath(String.format("/consultants/%s/customers/%s/products/reorder", oauthToken.getConsultantKey(), customerId));
            request = builder.buildRequest().build();
        }
        else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        else {
            return null;
        }
    }
}
