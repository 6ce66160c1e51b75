package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import java.net.HttpCookie;

import app.order.model.OrderPayment;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class CreditCardAmountRequest extends BaseController {

    public final e0 request;

    /**
     * No access token check is made here. It needs the order payment, its payment info and both
     * the session and CDS state cookies; otherwise the request field stays null.
     */
    public CreditCardAmountRequest(AppSession session, OrderPayment orderPayment, HttpCookie cookie, HttpCookie cdsStateCookie,
                                   HttpCookie hcktCookie, DTXAction dtxAction) {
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

        y.a_2 urlBuilder = builder.newUrlBuilder();
        // The order id is sent exactly as stored.
        urlBuilder.c("OrderID", orderPayment.getOrderId());
        urlBuilder.c("PaymentTypeID", orderPayment.getPaymentInfo().getPaymentType().getId());
        // Double.toString writes 25.5 as "25.5" and 10000000 as "1.0E7". Amounts from ten million
        // upward reach the query in exponent form.
        urlBuilder.c("CreditCardAmount", Double.toString(orderPayment.getAmount()));

        builder.setUrl(urlBuilder.d());

        e0.a_2 requestBuilder = builder.buildRequest();

        if (hcktCookie != null) {
            // The hckt cookie is optional and goes last.
            requestBuilder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            requestBuilder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        requestBuilder.g();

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
