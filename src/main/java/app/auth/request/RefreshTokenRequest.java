/*
 * Builds, in the constructor, an OkHttp POST to the same configured token endpoint as
 * AuthCodeRequest and runs it synchronously in getBody. It sends the token's refresh token with
 * grant_type refresh_token, plus the client id, redirect URI and device id. With a null token, or
 * a token without a refresh token, no request is built and getBody returns null without a network
 * call. The request cannot change once built, so a refresh with a newer token needs a new
 * instance.
 */
package app.auth.request;

import app.auth.model.OAuthToken;

import app.net.request.BaseController;

import com.torderio.marykayandroid.application.TordeRioApplication;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;

import java.io.IOException;

/**
 * Request for token refresh.
 *
 */
public class RefreshTokenRequest extends BaseController {
    private static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Null when the constructor got a null token or one without a refresh token; getBody then returns null.
     */
    private final Request request;

    /**
     * @param token an auth token to refresh
     */
    public RefreshTokenRequest(OAuthToken token) {
        // An empty refresh token still passes this check; only a null token or a null refresh
        // token skips the request.
        if (token != null && token.getRefreshToken() != null) {
            String[] split = (getConfigurationController().getAuthV2BaseAuthPath() + "/token").split("/");
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme(getConfigurationController().getAuthV2ServerScheme());
            urlBuilder.host(getConfigurationController().getAuthV2ServerHost());
            urlBuilder.port(getConfigurationController().getAuthPort());
            for (String seg : split) {
                urlBuilder.addPathSegment(seg);
            }
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("client_id", getConfigurationController().getAuthV2ClientId());
            formBuilder.add("format", "json");
            formBuilder.add("redirect_uri", getConfigurationController().getAuthV2RedirectUri());
            formBuilder.add("device_id", TordeRioApplication.deviceId);
            // The value is captured at construction, so later changes to the token object are not
            // reflected in this request.
            formBuilder.add("refresh_token", token.getRefreshToken());
            formBuilder.add("grant_type", "refresh_token");
            FormBody body = formBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlBuilder.build().toString());
            requestBuilder.addHeader("Authorization", "Basic");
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
            // Blocks the calling thread; the caller must close the returned response's body.
            resp = getHttpClient().newCall(request).execute();
        }
        return resp;
    }
}
