/*
 * Builds a GET to /cds/ReviewOrder.aspx for one order. It sends the order id without dashes, plus
 * confirmationUrl, returnUrl, cancelUrl and invalidShippingUrl values built from the configured
 * base URL, and the caller's single cookie. The request is prepared in the constructor and run
 * synchronously by getBody.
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

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

/**
 * Requests the CDS review page of an order
 */
public class ReviewOrderRequest extends BaseController {

    public final Request request;

    public ReviewOrderRequest(AppSession session, HttpCookie cookie, String orderId, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        // A missing token, a missing cookie or an empty order id leaves request null.
        if (token == null || cookie == null || TextUtils.isEmpty(orderId)) {
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(), HttpMethod.GET);
        builder.appendPath("/cds/ReviewOrder.aspx");

        // Example: "1a2b-3c4d-5e6f" becomes "1a2b3c4d5e6f". replaceAll treats "-" as a regex, and
        // outside brackets it matches the literal dash.
        String sanitizedOrderId = orderId.replaceAll("-", "");

        HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
        urlBuilder.addQueryParameter("orderId", sanitizedOrderId);
        // For base URL B and id 1a2b the confirmation value is B/myCustomers/cds/complete/1a2b.
        // The three values below all point to B/myCustomers/orders/edit/1a2b.
        urlBuilder.addQueryParameter("confirmationUrl", getConfigurationController().getBaseUrl() + "/myCustomers/cds/complete/" + sanitizedOrderId);
        // addQueryParameter percent-encodes these full URLs, including their slashes and colons,
        // so each arrives as a single parameter value.
        urlBuilder.addQueryParameter("returnUrl", getConfigurationController().getBaseUrl() + "/myCustomers/orders/edit/" + sanitizedOrderId);
        urlBuilder.addQueryParameter("cancelUrl", getConfigurationController().getBaseUrl() + "/myCustomers/orders/edit/" + sanitizedOrderId);
        urlBuilder.addQueryParameter("invalidShippingUrl", getConfigurationController().getBaseUrl() + "/myCustomers/orders/edit/" + sanitizedOrderId);
        builder.setUrl(urlBuilder.build());

        Request.Builder requestBuilder = builder.buildRequest();
        // Only the one cookie is sent here, not the separate state cookies taken by the ProtectPay
        // requests.
        requestBuilder.addHeader("Cookie", cookie.toString());

        if (dtxAction != null) {
            // Attach the Dynatrace tag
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
