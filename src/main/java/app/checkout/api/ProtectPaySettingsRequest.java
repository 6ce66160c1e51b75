/*
 * Fetches /ProtectPay/MobileProtectPayEncryptedSettings.aspx with a GET that carries only cookies
 * and an optional Dynatrace tag, with no query parameters. The session token is only checked for
 * presence, and the request is fixed in the constructor before getBody runs it synchronously.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;

import java.net.HttpCookie;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class ProtectPaySettingsRequest extends BaseController {

    public final Request request;

    public ProtectPaySettingsRequest(AppSession session, HttpCookie cookie, HttpCookie cdsStateCookie,
                                     HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        if (token == null || cookie == null || cdsStateCookie == null) {
            // No user logged in or cookies missing
            request = null;
            return;
        }

        // The token checked above is not put into this request, and only cookies are added below.
        RequestBuilder builder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);

        builder.appendPath("/ProtectPay/MobileProtectPayEncryptedSettings.aspx");

        builder.setUrl(builder.newUrlBuilder().build());

        Request.Builder requestBuilder = builder.buildRequest();

        // The cookies are joined with "; " into one header value, because each addHeader call
        // would otherwise produce a separate Cookie line.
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
        if (request != null) {
            // This executes on the caller's thread and returns the Response for the caller to read
            // and close.
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
