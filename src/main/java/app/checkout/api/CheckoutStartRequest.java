/*
 * Builds the start step of the same checkout: a POST to
 * /consultants/{key}/orders/{id}/cdscheckout/start that carries the one cookie given and an
 * optional Dynatrace tag. getBody executes it synchronously. All inputs are fixed at construction,
 * and a refused construction leaves request null.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpCookie;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class CheckoutStartRequest extends BaseController {

    public final Request request;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public CheckoutStartRequest(AppSession session, HttpCookie cookie,
                                String orderEntityId, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        // If the session has no access token, the cookie is null or orderEntityId is empty,
        // nothing is built and getBody then returns null.
        if (token == null || cookie == null || TextUtils.isEmpty(orderEntityId)) {
            // invalid param
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.POST);
        // Example: key "K1" and id "O9" give /consultants/K1/orders/O9/cdscheckout/start.
        String path = String.format("/consultants/%s/orders/%s/cdscheckout/start", token.getConsultantKey(), orderEntityId);
        requestBuilder.appendPath(path);
        HttpUrl.Builder urlBuilder;
        urlBuilder = requestBuilder.newUrlBuilder();
        requestBuilder.setUrl(urlBuilder.build());

        Request.Builder builder = requestBuilder.buildRequest();
        builder.addHeader("Cookie", cookie.toString());

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        // An empty string body with the JSON media type meets OkHttp's rule that a POST carries a
        // body.
        RequestBody emptyBody = RequestBody.create(JSON_MEDIA_TYPE, "");
        builder.post(emptyBody);

        request = builder.build();
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            // This blocks the calling thread until the response arrives, so it must not run on the
            // Android main thread.
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
