package app.checkout.api;

import android.content.Context;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.LocaleHelper;
import app.net.request.RequestBuilder;

public class MobileLoginRequest extends BaseController {

    public final e0 request;

    /**
     * Only an access token is required. Without one the request field stays null and getBody
     * returns null.
     */
    public MobileLoginRequest(Context context, AppSession session, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        if (token == null) {
            // No user logged in
            request = null;
            return;
        }

        y.a_2 path = new y.a_2();
        path.r(getConfigurationController().getScheme());
        path.h(getConfigurationController().getHost());

        // Splitting on "/" gives "", "login" and "MobileAppLogin.aspx". The leading empty string
        // is passed to path.b like the other segments.
        for (String segment : "/login/MobileAppLogin.aspx".split("/")) {
            path.b(segment);
        }
        y url = path.d();

        String apiId = getConfigurationController().getApiId();
        // The header is computed from the construction time and the path "/myCustomers/Mobile/",
        // not the URL path above. Changing the URL leaves the signed path unchanged.
        String authHeader = RequestBuilder.buildAuthorizationHeader(session,
                HttpMethod.GET,
                apiId,
                getConfigurationController().getApiSecret(),
                System.currentTimeMillis(),
                "/myCustomers/Mobile/");

        e0.a_2 requestBuilder = new e0.a_2();
        requestBuilder.n(url.toString());
        requestBuilder.a("Authorization", authHeader);
        requestBuilder.a("Accept-Language", LocaleHelper.getApiLocaleCode(context));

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
