/*
 * Builds a SAML-authenticated POST that sends the consultant's inventory, serialized by
 * InventoryMapper, to the same path the GET uses, and getBody executes it synchronously. The
 * request stays null and getBody returns null when the session has no access token.
 */
package app.inventory.request;

import java.io.IOException;

import app.analytics2.DynatraceActionTracker;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.inventory.mapper.InventoryMapper;
import app.inventory.model.InventoryProductMap;

import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.Locale;

import org.json.JSONException;

public class InventoryPostRequest extends BaseController {

    public final Request request;

    /**
     * The tracker must be non-null: unlike the GET, its action's request tag is added
     * unconditionally once a token exists.
     */
    public InventoryPostRequest(AppSession appSession, InventoryProductMap inventoryProductMap, DynatraceActionTracker dynatraceActionTracker) throws JSONException {
        if (appSession.getAccessToken() == null) {
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newSamlRequest(appSession, getConfigurationController(), HttpMethod.POST);
        builder.appendPath(String.format(Locale.US, "/consultants/%1$s/inventory", appSession.getAccessToken().getConsultantKey()));

        // Products lacking a product id or part number are dropped here, so the body may hold
        // fewer products than the map.
        final String requestBodyJson = InventoryMapper.toJson(inventoryProductMap).toString();
        // The full JSON body is reported to the tracker before sending.
        dynatraceActionTracker.reportValue("RequestContent: ", requestBodyJson);
        final RequestBody body = RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, requestBodyJson);

        final Request.Builder requestBuilder = builder.buildRequest();
        requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dynatraceActionTracker.action.getRequestTag());
        requestBuilder.post(body);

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
