package app.auth.request;

import app.net.request.BaseController;

import com.torderio.marykayandroid.application.TordeRioApplication;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;

import java.io.IOException;

/**
 * POST request to get token from auth code.
 *
 */
public class AuthCodeRequest extends BaseController {
    /**
     * Built once in the constructor; null when no auth code was given.
     */
    private final Request request;

    /**
     * @param authCode authorization code to exchange; when null no request is built
     */
    public AuthCodeRequest(String authCode) {
        if (authCode != null) {
            // The configured base plus "/token" is split on "/" and each piece is passed to a2 in
            // order.
            String[] s = (getConfigurationController().getAuthV2BaseAuthPath() + "/token").split("/");
            HttpUrl.Builder a2 = new HttpUrl.Builder();
            a2.scheme(getConfigurationController().getAuthV2ServerScheme());
            a2.host(getConfigurationController().getAuthV2ServerHost());
            a2.port(getConfigurationController().getAuthPort());
            for (String ss : s) {
                a2.addPathSegment(ss);
            }
            FormBody.Builder b2 = new FormBody.Builder();
            b2.add("client_id", getConfigurationController().getAuthV2ClientId());
            b2.add("format", "json");
            b2.add("redirect_uri", getConfigurationController().getAuthV2RedirectUri());
            b2.add("device_id", TordeRioApplication.deviceId);
            b2.add("code", authCode);
            b2.add("grant_type", "authorization_code");
            FormBody b3 = b2.build();
            Request.Builder a3 = new Request.Builder();
            a3.url(a2.build().toString());
            // Fixed header value, the same for every request and not derived from client_id.
            a3.addHeader("Authorization", "Basic Og==");
            a3.addHeader("Content-Type", "application/x-www-form-urlencoded");
            a3.post(b3);
            request = a3.build();
            return;
        }
        request = null;
    }

    @Override
    public Response getBody() throws IOException {
        // Returns null without calling the HTTP client when the constructor got a null code.
        Response resp = null;
        if (request != null) {
            resp = getHttpClient().newCall(request).execute();
        }
        return resp;
    }
}
