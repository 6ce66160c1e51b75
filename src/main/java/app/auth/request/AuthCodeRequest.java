package app.auth.request;

import app.net.request.BaseController;

import com.torderio.marykayandroid.application.TordeRioApplication;

import f.e0;
import f.g0;
import f.v;
import f.y;

import java.io.IOException;

/**
 * POST request to get token from auth code.
 *
 */
public class AuthCodeRequest extends BaseController {
    /**
     * Built once in the constructor; null when no auth code was given.
     */
    private final e0 request;

    /**
     * @param authCode authorization code to exchange; when null no request is built
     */
    public AuthCodeRequest(String authCode) {
        if (authCode != null) {
            // The configured base plus "/token" is split on "/" and each piece is passed to a2 in
            // order.
            String[] s = (getConfigurationController().e() + "/token").split("/");
            y.a_2 a2 = new y.a_2();
            a2.r(getConfigurationController().i());
            a2.h(getConfigurationController().h());
            for (String ss : s) {
                a2.b(ss);
            }
            v.a_2 b2 = new v.a_2();
            b2.a("client_id", getConfigurationController().f());
            b2.a("format", "json");
            b2.a("redirect_uri", getConfigurationController().g());
            b2.a("device_id", TordeRioApplication.deviceId);
            b2.a("code", authCode);
            b2.a("grant_type", "authorization_code");
            v b3 = b2.b();
            e0.a_2 a3 = new e0.a_2();
            a3.n(a2.d().toString());
            // Fixed header value, the same for every request and not derived from client_id.
            a3.a("Authorization", "Basic Og==");
            a3.a("Content-Type", "application/x-www-form-urlencoded");
            a3.k(b3);
            request = a3.b();
            return;
        }
        request = null;
    }

    @Override
    public g0 getBody() throws IOException {
        // Returns null without calling the HTTP client when the constructor got a null code.
        g0 resp = null;
        if (request != null) {
            resp = getHttpClient().a(request).h();
        }
        return resp;
    }
}
