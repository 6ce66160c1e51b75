/*
 * Builds an authenticated GET request to the assets endpoint from the session and configuration,
 * and executes it synchronously with the HTTP client from BaseController.
 */
package app.assets.request;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class AssetsRequest extends BaseController {
    private final Request request;

    public AssetsRequest(AppSession appSession) {
        // Without an access token no request is built, so getBody returns null instead of
        // contacting the server.
        if (appSession.getAccessToken() != null) {
            RequestBuilder builder =
                    RequestBuilder.newRequest(appSession, getConfigurationController(),
                            HttpMethod.GET);
            builder.appendPath("/assets/MycPlus");
            builder.setUrl(builder.newUrlBuilder().build());
            request = builder.buildRequest().build();
        } else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        // execute blocks the calling thread until the reply arrives, so this must run off the main
        // thread.
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
