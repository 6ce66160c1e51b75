/*
 * Builds, at construction, a SAML-authenticated GET for the signed-in consultant's inventory, and
 * getBody runs it synchronously through the shared HTTP client. With no access token the request
 * stays null and getBody returns null, so callers must handle a null Response.
 */
package app.inventory.request;

import java.io.IOException;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;

import java.util.Locale;

public class InventoryGetRequest extends BaseController {

    public final Request request;

    public InventoryGetRequest(AppSession appSession, DTXAction dtxAction) {
        if (appSession.getAccessToken() == null) {
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newSamlRequest(appSession, getConfigurationController(), HttpMethod.GET);
        // For consultant key abc the path becomes /consultants/abc/inventory.
        builder.appendPath(String.format(Locale.US, "/consultants/%1$s/inventory", appSession.getAccessToken().getConsultantKey()));

        final Request.Builder requestBuilder = builder.buildRequest();
        // The tracing tag header is optional here; a null action just omits it.
        if (dtxAction != null) {
            requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }
        request = requestBuilder.build();
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;

    }
}
