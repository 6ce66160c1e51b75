/*
 * Builds a single GET for a product list once, at construction, and sends it only when getBody is
 * called. The kind decides whether the plain products path or the best-sellers path is appended.
 * Without an access token no request is built, and getBody returns null without touching the
 * network.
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
 * Get the best sellers
 *
 * GET .../products/catalog/bestsellers
 *
 * NOTE that PRODUCT_LIST requests the /products list instead
 *
 */
public class BestSellersRequest extends BaseController {
    private static final String LOG_TAG = CatalogRequest.class.getSimpleName();

    public final Request request;

    public BestSellersRequest(AppSession appSession, ProductListKind kind, DTXAction action) {
        if(appSession.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            // A null kind fails this test and falls to the best-sellers path, as BEST_SELLERS
            // does.
            if (kind == ProductListKind.PRODUCT_LIST) {
                builder.appendPath("/products");
            }
            else {
                builder.appendPath("/products/catalog/bestsellers");
            }
            // Rebuild the URL from its own builder
            builder.setUrl(builder.newUrlBuilder().build());
            Request.Builder requestBuilder = builder.buildRequest();
            // Only with an action does the request carry the Dynatrace tag header that links it to
            // that action.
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
            // execute blocks the calling thread and throws IOException on network failure, but
            // hands back non-2xx replies as ordinary responses, which the caller must close.
            return getHttpClient().newCall(request).execute();
        }
        else {
            return null;
        }
    }

    public enum ProductListKind {
        PRODUCT_LIST,
        BEST_SELLERS;
    }
}
