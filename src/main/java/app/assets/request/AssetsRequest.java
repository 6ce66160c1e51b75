package app.assets.request;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import f.e0;
import f.g0;

import java.io.IOException;

public class AssetsRequest extends BaseController {
    private final e0 request;

    /**
     * Without an access token, no request is built and getBody() returns null instead of calling
     * out.
     */
    public AssetsRequest(AppSession appSession) {
        if (appSession.getAccessToken() != null) {
            RequestBuilder builder =
                    RequestBuilder.newRequest(appSession, getConfigurationController(),
                            HttpMethod.GET);
            // The path is appended to the base that RequestBuilder sets up for the session.
            builder.appendPath("/assets/MycPlus");
            builder.setUrl(builder.newUrlBuilder().d());
            request = builder.buildRequest().b();
        } else {
            request = null;
        }
    }

    @Override
    public g0 getBody() throws IOException {
        if (request != null) {
            return getHttpClient().a(request).h();
        }
        return null;
    }
}
