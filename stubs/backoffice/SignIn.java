package backoffice;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the sign-in service: the authorize page hands the redirect URI a code for a
 * consultant, the token endpoint turns a code or a refresh token into tokens with a signed
 * id_token, and access tokens are checked on every API call.
 */
public class SignIn {

    private static final SignIn INSTANCE = new SignIn();

    private final byte[] secret = new byte[32];
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private volatile long lifetimeSeconds = 3600;

    private static class Grant {
        final String consultantKey;
        final long expiresAt;

        Grant(String consultantKey, long expiresAt) {
            this.consultantKey = consultantKey;
            this.expiresAt = expiresAt;
        }
    }

    private SignIn() {
        new SecureRandom().nextBytes(secret);
        BackOffice.onReset(() -> {
            codes.clear();
            refreshTokens.clear();
            accessTokens.clear();
            lifetimeSeconds = 3600;
        });
        // The app asks for /services/oauth2/authorize, with "/us" in front outside production.
        BackOffice.route("GET", "/services/oauth2/authorize", this::authorize);
        BackOffice.route("GET", "/us/services/oauth2/authorize", this::authorize);
        BackOffice.route("POST", "/services/oauth2/token", this::token);
    }

    public static SignIn get() {
        return INSTANCE;
    }

    /** Issues an authorization code for the consultant, as the sign-in page does. */
    public String issueCode(String consultantKey) {
        String code = UUID.randomUUID().toString();
        codes.put(code, consultantKey);
        return code;
    }

    /** Lifetime of the access tokens issued from now on. */
    public void setTokenLifetimeSeconds(long seconds) {
        lifetimeSeconds = seconds;
    }

    /** Ends every access token of the consultant (the next API call answers 401). */
    public void revokeAccessTokens(String consultantKey) {
        accessTokens.values().removeIf(g -> g.consultantKey.equals(consultantKey));
    }

    /** Ends every refresh token of the consultant (the next refresh is refused). */
    public void revokeRefreshTokens(String consultantKey) {
        refreshTokens.values().removeIf(k -> k.equals(consultantKey));
    }

    String consultantFor(String accessToken) {
        Grant grant = accessTokens.get(accessToken);
        return grant != null && grant.expiresAt > System.currentTimeMillis() / 1000 ? grant.consultantKey : null;
    }

    // The page signs in the consultant named by login_hint, or the first one on file.
    private BackOffice.Reply authorize(BackOffice.Call call) {
        String redirect = call.query.get("redirect_uri");
        String key = call.query.containsKey("login_hint")
                ? call.query.get("login_hint") : Consultants.get().firstKey();
        if (redirect == null || key == null || !"code".equals(call.query.get("response_type"))) {
            return BackOffice.Reply.status(400);
        }
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + issueCode(key);
        return BackOffice.Reply.status(302).header("Location", location);
    }

    private BackOffice.Reply token(BackOffice.Call call) {
        Map<String, String> form = call.form();
        String grantType = form.get("grant_type");
        String key = null;
        String refresh = null;
        if ("authorization_code".equals(grantType) && form.get("code") != null) {
            key = codes.remove(form.get("code"));
            refresh = UUID.randomUUID().toString();
        } else if ("refresh_token".equals(grantType) && form.get("refresh_token") != null) {
            key = refreshTokens.get(form.get("refresh_token"));
        }
        if (key == null || Consultants.get().profile(key) == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            return BackOffice.Reply.json(400, error);
        }
        long now = System.currentTimeMillis() / 1000;
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, new Grant(key, now + lifetimeSeconds));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("scope", "openid refresh_token");
        if (refresh != null) {
            refreshTokens.put(refresh, key);
            reply.addProperty("refresh_token", refresh);
        }
        reply.addProperty("id_token", idToken(key, now));
        return BackOffice.Reply.json(200, reply);
    }

    private String idToken(String key, long now) {
        JsonObject profile = Consultants.get().profile(key);
        JsonObject attrs = new JsonObject();
        attrs.addProperty("authorized_contact_id", profile.get("ContactId").getAsString());
        attrs.addProperty("authorized_consultant_key", key);
        attrs.addProperty("authorized_consultant_suffix", profile.get("ConsultantNumber").getAsString());
        attrs.addProperty("authorized_consultant_subsidiary", profile.get("SubsidiaryCode").getAsString());
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", key);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + lifetimeSeconds);
        claims.add("custom_attributes", attrs);
        Base64.Encoder enc = Base64.getEncoder();
        String signed = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return signed + "." + enc.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
