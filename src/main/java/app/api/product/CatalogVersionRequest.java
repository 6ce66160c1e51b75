package app.api.product;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

import f.e0;
import f.g0;

/**
 *
 * Get the current version of the product catalog
 *
 * GET .../products/catalog/version
 *
 */
public class CatalogVersionRequest extends BaseController {
    /**
     * Readable by callers. It holds null if there was no access token when this was constructed,
     * and it is never reassigned.
     */
    public final e0 request;

    public CatalogVersionRequest(AppSession appSession, DTXAction action) {
        if(appSession.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            builder.appendPath("/products/catalog/version");
            e0.a_2 requestBuilder = builder.buildRequest();

            // With a null action no Dynatrace tag header is sent. The header is placed on the
            // builder before the final build call below.
            if (action != null) {
                requestBuilder.a(Dynatrace.getRequestTagHeader(), action.getRequestTag());
            }
            request = requestBuilder.b();
        }
        else {
            request = null;
        }
    }

    @Override
    public g0 getBody() {
        // With no token at construction, this skips the call and returns null.
        if (request != null) {
            return getHttpClient().a(request).h();
        }
        else {
            return null;
        }
    }
}
