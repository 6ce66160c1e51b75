/*
 * Builds a GET to /cds/Bonus.aspx with Direction=Forward in the constructor and executes it
 * synchronously in getBody. The request carries the passed cookies but no token header, and the
 * session's access token is only checked for presence.
 */
package app.checkout.api;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpCookie;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

/**
 * Requests the CDS bonus page
 */
public class BonusRequest extends BaseController {

    private final Request request;

    public BonusRequest(AppSession session, HttpCookie cookie,
                        HttpCookie cdsStateCookie, HttpCookie hcktCookie) {
        OAuthToken token = session.getAccessToken();
        // A missing token or a missing required cookie leaves request null, so getBody returns
        // null without any network call.
        if (token == null || cookie == null || cdsStateCookie == null) {
            // No user logged in or cookies missing
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);
        builder.appendPath("/cds/Bonus.aspx");
        HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
        urlBuilder.addQueryParameter("Direction", "Forward");

        builder.setUrl(urlBuilder.build());

        Request.Builder requestBuilder = builder.buildRequest();

        // This produces "a=1; b=2;c=3" when the third cookie is present and "a=1; b=2" when it is
        // not.
        if (hcktCookie != null) {
            requestBuilder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + ";" + hcktCookie.toString());
        } else {
            requestBuilder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        request = requestBuilder.build();
    }

    @Override
    public Response getBody() throws IOException {
        // The Response is returned unread, and the caller must close it.
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
