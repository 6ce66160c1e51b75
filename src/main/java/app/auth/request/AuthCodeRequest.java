/*
 * Builds, once in the constructor, an OkHttp POST that exchanges an authorization code for tokens
 * at the configured auth server's token path, and executes it in getBody. The scheme, host, port,
 * base path, client id and redirect URI come from the configuration controller. The form also
 * carries the application's device id, the code and grant_type authorization_code. A null code
 * leaves request null, and getBody then returns null without a network call, so callers must check
 * for null.
 */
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
     * Fixed at construction; null when no code was given.
     */
    private final Request request;

    /**
     * @param authCode authorization code to exchange; when null no request is built
     */
    public AuthCodeRequest(String authCode) {
        if (authCode != null) {
            // The configured base plus "/token" is split on "/" and each piece is passed to urlBuilder in
            // order.
            String[] split = (getConfigurationController().getAuthV2BaseAuthPath() + "/token").split("/");
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme(getConfigurationController().getAuthV2ServerScheme());
            urlBuilder.host(getConfigurationController().getAuthV2ServerHost());
            urlBuilder.port(getConfigurationController().getAuthPort());
            // Each piece is added as its own path segment, which the builder percent-encodes.
            // Example: a base path "x/y" gives the segments x, y, token.
            for (String seg : split) {
                urlBuilder.addPathSegment(seg);
            }
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("client_id", getConfigurationController().getAuthV2ClientId());
            formBuilder.add("format", "json");
            formBuilder.add("redirect_uri", getConfigurationController().getAuthV2RedirectUri());
            formBuilder.add("device_id", TordeRioApplication.deviceId);
            formBuilder.add("code", authCode);
            formBuilder.add("grant_type", "authorization_code");
            FormBody body = formBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlBuilder.build().toString());
            requestBuilder.addHeader("Authorization", "Basic Og==");
            requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded");
            requestBuilder.post(body);
            request = requestBuilder.build();
            return;
        }
        request = null;
    }

    @Override
    public Response getBody() throws IOException {
        Response resp = null;
        if (request != null) {
            // Blocks the calling thread until the response arrives; the caller owns the response
            // and must close its body.
            resp = getHttpClient().newCall(request).execute();
        }
        return resp;
    }
}
