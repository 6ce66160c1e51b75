/*
 * Works like the catalog request but targets the catalog version path. The GET is assembled once
 * from the session when it has an access token, optionally tagged for the given tracing action,
 * and run synchronously by getBody. A missing token leaves request null, so getBody returns null.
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
 * Get the current version of the product catalog
 *
 * GET .../products/catalog/version
 *
 */
public class CatalogVersionRequest extends BaseController {
    /**
     * Public and final, so callers can read the prepared request but not swap it; null means there
     * was no token at construction.
     */
    public final Request request;

    public CatalogVersionRequest(AppSession appSession, DTXAction action) {
        if(appSession.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            builder.appendPath("/products/catalog/version");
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
            return getHttpClient().newCall(request).execute();
        }
        else {
            return null;
        }
    }
}
