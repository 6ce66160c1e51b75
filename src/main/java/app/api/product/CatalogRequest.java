/*
 * Prepares the GET for the product catalog path when the session holds an access token, and
 * executes it synchronously in getBody; with no token, both the request and getBody's result are
 * null.
 */
package app.api.product;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

import okhttp3.Request;
import okhttp3.Response;

/**
 *
 * GET .../products/catalog
 *
 */
public class CatalogRequest extends BaseController {
    /**
     * Fixed at construction, so a token obtained after this object exists is not used; a new
     * instance is needed to pick it up.
     */
    public final Request request;

    public CatalogRequest(AppSession appSession, DTXAction action) {
        if(appSession.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            builder.appendPath("/products/catalog");
            Request.Builder requestBuilder = builder.buildRequest();

            if (action != null) {
                requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), action.getRequestTag());
            }
            request = requestBuilder.build();
        }
        else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            // Blocks until the server answers; the caller owns the returned Response and must
            // close it.
            return getHttpClient().newCall(request).execute();
        }
        else {
            return null;
        }
    }
}
