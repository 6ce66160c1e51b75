/*
 * Builds a GET for the current consultant's tags from the session's access token at construction.
 * getBody executes it synchronously on the HTTP client. Without an access token no request is
 * built, and getBody returns null without any network call.
 */
package app.consultant.tags.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.Request;
import okhttp3.Response;

public class GetConsultantTagsRequest extends BaseController {

    private final Request request;

    public GetConsultantTagsRequest(final AppSession appSession) {
        super();
        OAuthToken accessToken = appSession.getAccessToken();
        if(accessToken != null) {
            RequestBuilder reqBuilder = RequestBuilder.newRequest(appSession,
                    getConfigurationController(),
                    HttpMethod.GET);

            // The path segment is the token's consultant key, for example key abc gives
            // /consultants/abc/tags.
            final String url = String.format("/consultants/%s/tags", accessToken.getConsultantKey());
            reqBuilder.appendPath(url);

            request = reqBuilder.buildRequest().build();

        } else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        Response result = null;
        if(request != null) {
            result = getHttpClient().newCall(request).execute();
        }
        return result;
    }
}
