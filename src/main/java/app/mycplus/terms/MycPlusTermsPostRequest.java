/*
 * Builds, when constructed, a POST to /consultants/<consultant key>/terms/mycPlus with the
 * session's access token, and runs it synchronously each time getBody is called. With no token the
 * request stays null and getBody returns null without contacting the server.
 */
package app.mycplus.terms;

import java.io.IOException;
import java.util.Locale;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.session.AppSession;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POST accepting the consultant's pending terms; no request without an access token.
 */
public class MycPlusTermsPostRequest extends BaseController {
    public final Request request;

    public MycPlusTermsPostRequest(AppSession session) {
        if (session.getAccessToken() != null) {
            RequestBuilder builder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.POST);
            builder.appendPath(String.format(Locale.US, "/consultants/%s/terms/mycPlus", session.getAccessToken().getConsultantKey()));
            Request.Builder requestBuilder = builder.buildRequest();
            // The body is an empty JSON object, so the POST carries no data beyond the consultant
            // key in the path.
            requestBuilder.post(RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, "{}"));
            this.request = requestBuilder.build();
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
