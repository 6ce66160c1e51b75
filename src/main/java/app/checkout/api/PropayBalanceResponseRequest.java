package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;

import java.net.HttpCookie;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

/**
 * GETs /ProtectPay/ReceiveResponsePropayBalance.aspx with no query parameters.
 */
public class PropayBalanceResponseRequest extends BaseController {

    public final e0 request;

    /**
     * Needs an access token plus the session and CDS state cookies. If any is missing, the request
     * field stays null and getBody returns null.
     */
    public PropayBalanceResponseRequest(AppSession session, HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        if (token == null || cookie == null || cdsStateCookie == null) {
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);
        requestBuilder.appendPath("/ProtectPay/ReceiveResponsePropayBalance.aspx");
        requestBuilder.setUrl(requestBuilder.newUrlBuilder().d());

        e0.a_2 builder = requestBuilder.buildRequest();

        if (hcktCookie != null) {
            // Cookies "s=1", "st=2" and "h=3" give "s=1; st=2; h=3". Without the hckt cookie the
            // header is "s=1; st=2".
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
