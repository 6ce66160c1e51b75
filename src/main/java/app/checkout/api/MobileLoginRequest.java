/*
 * Builds a GET to /login/MobileAppLogin.aspx without RequestBuilder's usual request setup. The URL
 * is assembled by hand on the configured public port, and an Authorization header is computed by
 * RequestBuilder.buildAuthorizationHeader. Accept-Language carries the API locale code for the
 * given context, and getBody executes the request synchronously.
 */
package app.checkout.api;

import java.io.IOException;

import android.content.Context;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.LocaleHelper;
import app.net.request.RequestBuilder;

public class MobileLoginRequest extends BaseController {

    public final Request request;

    public MobileLoginRequest(Context context, AppSession session, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        // Without a token no header can be computed, so request stays null.
        if (token == null) {
            // No user logged in
            request = null;
            return;
        }

        HttpUrl.Builder path = new HttpUrl.Builder();
        path.scheme(getConfigurationController().getScheme());
        path.host(getConfigurationController().getHost());
        // The URL uses the public port, while the authorization header below is computed with the
        // auth port.
        path.port(getConfigurationController().getPublicPort());

        // Splitting yields "", "login" and "MobileAppLogin.aspx", and each is added as a path
        // segment in that order.
        for (String segment : "/login/MobileAppLogin.aspx".split("/")) {
            path.addPathSegment(segment);
        }
        HttpUrl url = path.build();

        String apiId = getConfigurationController().getClientId();
        // The header is computed from GET, the client id, the auth port, the current time in
        // milliseconds and "/myCustomers/Mobile/", so each construction produces a header tied to
        // that moment.
        String authHeader = RequestBuilder.buildAuthorizationHeader(session,
                HttpMethod.GET,
                apiId,
                getConfigurationController().getAuthPort(),
                System.currentTimeMillis(),
                "/myCustomers/Mobile/");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url.toString());
        requestBuilder.addHeader("Authorization", authHeader);
        requestBuilder.addHeader("Accept-Language", LocaleHelper.getApiLocaleCode(context));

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
