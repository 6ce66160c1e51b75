/*
 * Sends an order payment's order id, payment type id and credit card amount to
 * /ProtectPay/MobileSetCreditCardAmount.aspx as GET query parameters, with the caller's cookies in
 * one header. The request is assembled once in the constructor and executed synchronously by
 * getBody. Missing inputs leave it null.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpCookie;

import app.order.model.OrderPayment;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class CreditCardAmountRequest extends BaseController {

    public final Request request;

    public CreditCardAmountRequest(AppSession session, OrderPayment orderPayment, HttpCookie cookie, HttpCookie cdsStateCookie,
                                   HttpCookie hcktCookie, DTXAction dtxAction) {
        // The payment, its payment info and both required cookies must exist. The payment type
        // inside the info is read later without its own check, so callers must supply it too.
        if (orderPayment == null ||
                orderPayment.getPaymentInfo() == null ||
                cookie == null ||
                cdsStateCookie == null) {
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);

        builder.appendPath("/ProtectPay/MobileSetCreditCardAmount.aspx");

        HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
        // addQueryParameter percent-encodes names and values, so ids with spaces or symbols reach
        // the server as one value each.
        urlBuilder.addQueryParameter("OrderID", orderPayment.getOrderId());
        urlBuilder.addQueryParameter("PaymentTypeID", orderPayment.getPaymentInfo().getPaymentType().getId());
        // Double.toString gives, e.g., 42.5 → "42.5" and 40 → "40.0", with no currency formatting.
        urlBuilder.addQueryParameter("CreditCardAmount", Double.toString(orderPayment.getAmount()));

        builder.setUrl(urlBuilder.build());

        Request.Builder requestBuilder = builder.buildRequest();

        if (hcktCookie != null) {
            requestBuilder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            requestBuilder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        // get() sets the method to GET explicitly and clears any body.
        requestBuilder.get();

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
