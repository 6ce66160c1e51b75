/*
 * Sends an order id and a shipping type to /ProtectPay/Setshippingmethod.aspx as GET query
 * parameters, with the caller's cookies in one header and an optional Dynatrace tag. The request
 * is built once in the constructor. getBody runs it synchronously or returns null if construction
 * was refused.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpCookie;

import app.order.model.Order.ShippingType;
import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class ShippingMethodRequest extends BaseController {

    public final Request request;

    public ShippingMethodRequest(AppSession session, String orderId,
                                 ShippingType shippingType, HttpCookie cookie, HttpCookie cdsStateCookie,
                                 HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken accessToken = session.getAccessToken();

        // The order id, the token and both required cookies are checked. shippingType is not
        // checked and is read below, so callers must pass one.
        if (TextUtils.isEmpty(orderId) || accessToken == null || cookie == null || cdsStateCookie == null) {
            // invalid param
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(), HttpMethod.GET);
        requestBuilder.appendPath("/ProtectPay/Setshippingmethod.aspx");

        HttpUrl.Builder urlBuilder = requestBuilder.newUrlBuilder();
        // Unlike the review request, the order id is sent exactly as given, dashes included.
        urlBuilder.addQueryParameter("orderId", orderId);
        // The value is whatever ShippingType.toString returns, percent-encoded by
        // addQueryParameter.
        urlBuilder.addQueryParameter("shippingmethod", shippingType.toString());
        requestBuilder.setUrl(urlBuilder.build());

        Request.Builder builder = requestBuilder.buildRequest();

        // Example header with all cookies: "a=1; b=2; c=3". hcktCookie is the only optional one.
        if (hcktCookie != null) {
            builder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            builder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        request = builder.build();
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
