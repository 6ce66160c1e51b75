package app.checkout.api;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.a0;
import f.e0;
import f.f0;
import f.g0;
import f.y;

import java.net.HttpCookie;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

/**
 * Finishes the CDS checkout of an order
 */
public class CheckoutFinishRequest extends BaseController {

    public final e0 request;
    private static final a0 JSON_MEDIA_TYPE = a0.f("application/json; charset=utf-8");

    /**
     * POSTs to the finish endpoint with the single session cookie. It needs an access token, the
     * cookie and a non-empty order entity id; otherwise the request field stays null.
     */
    public CheckoutFinishRequest(AppSession session, HttpCookie cookie,
                                 String orderEntityId, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        if (token == null || cookie == null || TextUtils.isEmpty(orderEntityId)) {
            // invalid param
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.POST);
        // Key "K1" and id "42" give "/consultants/K1/orders/42/cdscheckout/finish".
        String path = String.format("/consultants/%s/orders/%s/cdscheckout/finish", token.getConsultantKey(), orderEntityId);
        requestBuilder.appendPath(path);
        y.a_2 urlBuilder;
        urlBuilder = requestBuilder.newUrlBuilder();
        requestBuilder.setUrl(urlBuilder.d());

        e0.a_2 builder = requestBuilder.buildRequest();
        builder.a("Cookie", cookie.toString());

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        // The POST carries an explicit empty body labelled application/json.
        f0 emptyBody = f0.d(JSON_MEDIA_TYPE, "");
        builder.k(emptyBody);

        request = builder.b();
    }

    @Override
    public g0 getBody() {
        if (request != null) {
            return getHttpClient().a(request).h();
        }
        return null;
    }
}
