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
        if (token != null && token.getRefreshToken() != null) {
            // Same endpoint and form fields as AuthCodeRequest. The refresh token replaces the
            // code, and grant_type is refresh_token.
            String[] split = (getConfigurationController().getAuthV2BaseAuthPath() + "/token").split("/");
            HttpUrl.Builder a2 = new HttpUrl.Builder();
            a2.scheme(getConfigurationController().getAuthV2ServerScheme());
            a2.host(getConfigurationController().getAuthV2ServerHost());
            a2.port(getConfigurationController().getAuthPort());
            for (String seg : split) {
                a2.addPathSegment(seg);
            }
            FormBody.Builder b2 = new FormBody.Builder();
            b2.add("client_id", getConfigurationController().getAuthV2ClientId());
            b2.add("format", "json");
            b2.add("redirect_uri", getConfigurationController().getAuthV2RedirectUri());
            b2.add("device_id", TordeRioApplication.deviceId);
            // fromJson leaves this null when the stored JSON had no refresh_token.
            b2.add("refresh_token", token.getRefreshToken());
            b2.add("grant_type", "refresh_token");
            FormBody body = b2.build();
            Request.Builder a3 = new Request.Builder();
            a3.url(a2.build().toString());
            // This header value differs from the one AuthCodeRequest sends.
            a3.addHeader("Authorization", "Basic");
            a3.addHeader("Content-Type", "application/x-www-form-urlencoded");
            a3.post(body);
            request = a3.build();
            return;
        }
        request = null;
    }

    @Override
    public Response getBody() throws IOException {
        Response resp = null;
        if (request != null) {
            resp = getHttpClient().newCall(request).execute();
        }
        return resp;
    }
}
