package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import java.net.HttpCookie;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class TotalsPaymentsRequest extends BaseController {

    public final e0 request;

    /**
     * Needs an access token plus the session and CDS state cookies. If any is missing, the request
     * field stays null and getBody returns null.
     */
    public TotalsPaymentsRequest(AppSession session, HttpCookie cookie, HttpCookie cdsStateCookie,
                                 HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        if (token == null || cookie == null || cdsStateCookie == null) {
            // No user logged in or cookies missing
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);

        builder.appendPath("/ProtectPay/MobileTotalsAndPayments.aspx");

        y.a_2 urlBuilder = builder.newUrlBuilder();
        // Adds the query Direction=Forward, as the bonus page request does.
        urlBuilder.c("Direction", "Forward");

        builder.setUrl(urlBuilder.d());

        e0.a_2 requestBuilder = builder.buildRequest();

        // The hckt cookie is optional. Order is session, CDS state, then hckt, each joined by ";
        // ".
        if (hcktCookie != null) {
            requestBuilder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            requestBuilder.a("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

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
