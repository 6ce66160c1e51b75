/*
 * Fetches the products recommended for one customer of the consultant whose key comes from the
 * access token; with no token nothing is prepared and getBody yields null. Otherwise getBody runs
 * the stored GET on the controller's HTTP client and blocks until it answers.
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
 *
 * Get a list of Products which are recommended for this customer
 *
 * GET .../consultants/{consultantKey}/customers/{customerId}/products/recommended
 *
 */
public class RecommendedRequest extends BaseController {
    private final Request request;

    public RecommendedRequest(AppSession appSession, String customerId) {
        OAuthToken oauthToken = appSession.getAccessToken();
        if (oauthToken != null) {

            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            // The consultant key is read only here, so a later change of session does not alter
            // this request's path.
            builder.appendPath(String.format("/consultants/%s/customers/%s/products/recommended", oauthToken.getConsultantKey(), customerId));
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
