/*
 * Builds, when constructed, a GET of /consultants/<consultant key>/terms/mycPlus from the
 * session's access token, and runs it synchronously each time getBody is called. Without an access
 * token the request field stays null and getBody returns null without any network call, so callers
 * must treat a null response as no request sent.
 */
package app.mycplus.terms;

import java.io.IOException;
import java.util.Locale;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET of the consultant's pending terms version; no request without an access token.
 */
public class MycPlusTermsGetRequest extends BaseController {
    public final Request request;

    public MycPlusTermsGetRequest(AppSession session) {
        if (session.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.GET);
            builder.appendPath(String.format(Locale.US, "/consultants/%s/terms/mycPlus", session.getAccessToken().getConsultantKey()));
            this.request = builder.buildRequest().build();
            return;
        }
        this.request = null;
    }

    @Override
    public Response getBody() throws IOException {
        if (this.request != null) {
            return getHttpClient().newCall(this.request).execute();
        }
        return null;
    }
}
