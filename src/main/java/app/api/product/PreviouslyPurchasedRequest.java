/*
 * Asks for the products a given customer has previously purchased, nested under the signed-in
 * consultant's key taken from the session's access token. The request is built once in the
 * constructor and executed synchronously by getBody, which returns null when there was no token.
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
 * Get a list of Products which have previously been purchased from this customer
 *
 * GET .../consultants/{consultantKey}/customers/{customerId}/products/previouslyPurchased
 */
public class PreviouslyPurchasedRequest extends BaseController {
    private final Request request;

    public PreviouslyPurchasedRequest(AppSession appSession, String customerId) {
        OAuthToken oauthToken = appSession.getAccessToken();
        if (oauthToken != null) {

            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            // A null customerId is formatted as the literal text null in the path.
            builder.appendPath(String.format("/consultants/%s/customers/%s/products/previouslyPurchased", oauthToken.getConsultantKey(), customerId));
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
