package app.inventory.request;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;

import java.util.Locale;

/**
 * Builds the GET for the current consultant's inventory in the constructor; getBody only sends it.
 */
public class InventoryGetRequest extends BaseController {

    public final e0 request;

    public InventoryGetRequest(AppSession appSession, DTXAction dtxAction) {
        // Without an access token there is no consultant id for the path, so request stays null
        // and getBody returns null.
        if (appSession.getAccessToken() == null) {
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newSamlRequest(appSession, getConfigurationController(), HttpMethod.GET);
        builder.appendPath(String.format(Locale.US, "/consultants/%1$s/inventory", appSession.getAccessToken().getConsultantId()));

        final e0.a_2 requestBuilder = builder.buildRequest();
        // The request tag header is added only when an action is given.
        if (dtxAction != null) {
            requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }
        request = requestBuilder.b();
    }

    @Override
    public g0 getBody() {
        if (request != null) {
            return getHttpClient().a(request).h();
        }
        return null;

    }
}
