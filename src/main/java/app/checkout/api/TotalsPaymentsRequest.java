/*
 * Builds a GET to /ProtectPay/MobileTotalsAndPayments.aspx with Direction=Forward that carries
 * only the caller's cookies and an optional Dynatrace tag, and runs it synchronously in getBody.
 * The access token must be present but is not sent.
 */
package app.checkout.api;

import java.io.IOException;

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

public class TotalsPaymentsRequest extends BaseController {

    public final Request request;

    public TotalsPaymentsRequest(AppSession session, HttpCookie cookie, HttpCookie cdsStateCookie,
                                 HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        // A missing token or a missing required cookie leaves request null, while hcktCookie may
        // be null.
        if (token == null || cookie == null || cdsStateCookie == null) {
            // No user logged in or cookies missing
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);

        builder.appendPath("/ProtectPay/MobileTotalsAndPayments.aspx");

        HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
        // Direction=Forward is the only query parameter, and addQueryParameter appends it after
        // the path.
        urlBuilder.addQueryParameter("Direction", "Forward");

        builder.setUrl(urlBuilder.build());

        Request.Builder requestBuilder = builder.buildRequest();

        // Both branches send one Cookie header joined by "; ", e.g. "a=1; b=2; c=3" or "a=1; b=2".
        if (hcktCookie != null) {
            requestBuilder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            requestBuilder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        request = requestBuilder.build();
    }

    @Override
    public Response getBody() throws IOException {
        // This returns null for a refused construction and otherwise the executed Response, which
        // the caller must close.
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
