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
 * GET .../products/catalog
 *
 */
public class CatalogRequest extends BaseController {
    /**
     * Public and final. It is null when the session had no access token at construction, so
     * readers must check it.
     */
    public final e0 request;

    public CatalogRequest(AppSession appSession, DTXAction action) {
        if(appSession.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession, getConfigurationController(), HttpMethod.GET);
            builder.appendPath("/products/catalog");
            e0.a_2 requestBuilder = builder.buildRequest();

            // The Dynatrace tag header is added only when an action is given. It goes on before
            // the build call on the next line so it is part of the built request.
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
        // Null is returned without any call when no token was present.
        if (request != null) {
            return getHttpClient().a(request).h();
        }
        else {
            return null;
        }
    }
}
