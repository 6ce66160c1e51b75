/*
 * Retrieves a customer's wishlist products for the consultant whose key is in the current access
 * token. The GET is fixed in the constructor, and each getBody call sends it again as a fresh call
 * through the controller's HTTP client.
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
        * Get the wishlist Products of this customer
        *
        * GET .../consultants/{consultantKey}/customers/{customerId}/products/wishlist
        *
        */
public class WishlistRequest extends BaseController {
    private final Request request;

    public WishlistRequest(AppSession appSession, String customerId) {
        OAuthToken oauthToken = appSession.getAccessToken();
        if (oauthToken != null) {

            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            builder.appendPath(String.format("/consultants/%s/customers/%s/products/wishlist", oauthToken.getConsultantKey(), customerId));
            request = builder.buildRequest().build();
        }
        else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            // Returns null rather than throwing when the token was missing, so callers must test
            // for null before reading the response.
            return getHttpClient().newCall(request).execute();
        }
        else {
            return null;
        }
    }
}
