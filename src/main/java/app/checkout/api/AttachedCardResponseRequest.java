package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import java.net.HttpCookie;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class AttachedCardResponseRequest extends BaseController {

    public final e0 request;

    /**
     * Only the session and CDS state cookies are required; no access token check is made. amount
     * is a primitive, so it is always sent.
     */
    public AttachedCardResponseRequest(AppSession session, HttpCookie cookie, double amount,
                                       HttpCookie cdsStateCookie, HttpCookie hcktCookie, DTXAction dtxAction) {
        if (cookie == null || cdsStateCookie == null) {
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);
        requestBuilder.appendPath("/ProtectPay/ReceiveResponseAttachedCard.aspx");
        y.a_2 urlBuilder = requestBuilder.newUrlBuilder();

        // No rounding is applied. 19.99 is sent as "19.99" and 0 as "0.0".
        urlBuilder.c("Amount", Double.toString(amount));


        requestBuilder.setUrl(urlBuilder.d());
        e0.a_2 builder = requestBuilder.buildRequest();

        if (hcktCookie != null) {
            // The hckt cookie is optional and goes after the other two.
            builder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            builder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        builder.g();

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
