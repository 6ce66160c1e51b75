package app.checkout.api;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import java.net.HttpCookie;

import app.order.model.ShippingType;
import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class ShippingMethodRequest extends BaseController {

    public final e0 request;

    /**
     * Needs a non-empty order id, an access token and both the session and CDS state cookies.
     * Otherwise the request field stays null.
     */
    public ShippingMethodRequest(AppSession session, String orderId,
                                 ShippingType shippingType, HttpCookie cookie, HttpCookie cdsStateCookie,
                                 HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken accessToken = session.getAccessToken();

        if (TextUtils.isEmpty(orderId) || accessToken == null || cookie == null || cdsStateCookie == null) {
            // invalid param
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(), HttpMethod.GET);
        requestBuilder.appendPath("/ProtectPay/Setshippingmethod.aspx");

        y.a_2 urlBuilder = requestBuilder.newUrlBuilder();
        // The order id is sent as given, with any dashes kept, unlike ReviewOrderRequest.
        urlBuilder.c("orderId", orderId);
        // The value is whatever ShippingType.toString returns. Changing that method changes what
        // the server receives.
        urlBuilder.c("shippingmethod", shippingType.toString());
        requestBuilder.setUrl(urlBuilder.d());

        e0.a_2 builder = requestBuilder.buildRequest();

        if (hcktCookie != null) {
            // The hckt cookie is optional and goes last, each cookie joined by "; ".
            builder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            builder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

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
