package app.auth.request;

import app.auth.model.OAuthToken;

import app.net.request.BaseController;

import com.torderio.marykayandroid.application.TordeRioApplication;

import f.a0;
import f.e0;
import f.g0;
import f.v;
import f.y;

import java.io.IOException;

/**
 * Request for token refresh.
 *
 */
public class RefreshTokenRequest extends BaseController {
    private static final a0 MEDIA_TYPE_FORM = a0.f("application/x-www-form-urlencoded");
    /**
     * Null when the constructor got a null token; getBody then returns null.
     */
    private final e0 request;

    /**
     * @param token an auth token to refresh
     */
    public RefreshTokenRequest(OAuthToken token) {
        if (token != null) {
            // Same endpoint and form fields as AuthCodeRequest. The refresh token replaces the
            // code, and grant_type is refresh_token.
            String[] split = (getConfigurationController().e() + "/token").split("/");
            y.a_2 a2 = new y.a_2();
            a2.r(getConfigurationController().i());
            a2.h(getConfigurationController().h());
            for (String seg : split) {
                a2.b(seg);
            }
            v.a_2 b2 = new v.a_2();
            b2.a("client_id", getConfigurationController().f());
            b2.a("format", "json");
            b2.a("redirect_uri", getConfigurationController().g());
            b2.a("device_id", TordeRioApplication.deviceId);
            // fromJson leaves this null when the stored JSON had no refresh_token.
            b2.a("refresh_token", token.getRefreshToken());
            b2.a("grant_type", "refresh_token");
            v body = b2.b();
            e0.a_2 a3 = new e0.a_2();
            a3.n(a2.d().toString());
            // This header value differs from the one AuthCodeRequest sends.
            a3.a("Authorization", "Basic");
            a3.a("Content-Type", "application/x-www-form-urlencoded");
            a3.k(body);
            request = a3.b();
            return;
        }
        request = null;
    }

    @Override
    public g0 getBody() throws IOException {
        g0 resp = null;
        if (request != null) {
            resp = getHttpClient().a(request).h();
        }
        return resp;
    }
}
