/*
 * Builds a GET to /ProtectPay/ReceiveResponsePropayBalance.aspx with no query parameters, sending
 * the caller's cookies in one Cookie header and an optional Dynatrace tag, and executes it
 * synchronously in getBody. An access token must exist although the request itself never uses it.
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

public class PropayBalanceResponseRequest extends BaseController {

    public final Request request;

    public PropayBalanceResponseRequest(AppSession session, HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        // The token and both required cookies are checked, while hcktCookie is optional.
        if (token == null || cookie == null || cdsStateCookie == null) {
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);
        requestBuilder.appendPath("/ProtectPay/ReceiveResponsePropayBalance.aspx");
        requestBuilder.setUrl(requestBuilder.newUrlBuilder().build());

        Request.Builder builder = requestBuilder.buildRequest();

        // With all three cookies the header reads like "a=1; b=2; c=3", and without the last one
        // it is "a=1; b=2".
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
            // A null return means the constructor refused to build, while an IOException means the
            // call itself failed.
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
