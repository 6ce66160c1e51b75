/*
 * Holds an OAuth token response and converts it to and from JSON. fromJson requires access_token,
 * token_type, scope and id_token, and throws JSONException if any of them is absent; refresh_token
 * is optional. When the id token is a non-empty, three-part, dot-separated string, fromJson
 * decodes its middle part as JSON. From that payload it fills the expiry, the contact id and the
 * consultant key.
 */
package app.auth.model;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth token representation.
 *
 */
public class OAuthToken {
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private String accessToken;
    private static final String KEY_TOKEN_TYPE = "token_type";
    private String tokenType;
    private static final String KEY_SCOPE = "scope";
    private String scope;
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private String refreshToken;
    private static final String KEY_ID_TOKEN = "id_token";
    private String idToken;
    /**
     * Not written by toJson; it is set only from the id token's custom_attributes.
     */
    private String contactId;
    private String consultantKey;
    private static final String KEY_EXPIRATION_DATE = "expiration_date";
    /**
     * Milliseconds since the epoch; stays 0 when the id token is empty or does not have three
     * parts.
     */
    private long expirationDate;


    /**
     * Writes the six token fields but not contactId or consultantKey, which fromJson recovers from
     * the id token.
     */
    public static JSONObject toJson(OAuthToken token) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_ACCESS_TOKEN, token.getAccessToken());
        jsonObject.put(KEY_TOKEN_TYPE, token.getTokenType());
        jsonObject.put(KEY_SCOPE, token.getScope());
        jsonObject.put(KEY_REFRESH_TOKEN, token.getRefreshToken());
        jsonObject.put(KEY_ID_TOKEN, token.getIdToken());
        // Written as a number; fromJson does not read this key back and recomputes the expiry from
        // the id token instead.
        jsonObject.put(KEY_EXPIRATION_DATE, token.getExpirationDate());
        return jsonObject;
    }

    public static OAuthToken fromJson(JSONObject jsonObject) throws JSONException {
        final OAuthToken token = new OAuthToken();
        String str = "json:" + jsonObject.toString();
        token.setAccessToken(jsonObject.getString(KEY_ACCESS_TOKEN));
        token.setTokenType(jsonObject.getString(KEY_TOKEN_TYPE));
        token.setScope(jsonObject.getString(KEY_SCOPE));
        // When refresh_token is absent the field stays null, and RefreshTokenRequest then builds
        // no request.
        if (jsonObject.has(KEY_REFRESH_TOKEN)) {
            token.setRefreshToken(jsonObject.getString(KEY_REFRESH_TOKEN));
        }
        // Required: getString throws JSONException when the key is missing, before any expiry
        // handling.
        String idTokenString = jsonObject.getString(KEY_ID_TOKEN);
        token.setIdToken(idTokenString);
        if (!idTokenString.isEmpty()) {
            //expiration handling
            String[] split = idTokenString.split("\\.");
            // Only a three-part token (header.payload.signature) is parsed; any other shape leaves
            // the expiry and ids unset.
            if (split.length == 3) {
                // URL_SAFE decoding accepts the base64url alphabet, which uses '-' and '_'.
                byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
                String userInfo = new String(data, StandardCharsets.UTF_8);
                // Any missing claim (exp, iat, custom_attributes or one of its four keys) throws
                // JSONException out of fromJson.
                JSONObject userInfoObject = new JSONObject(userInfo);
                long exp = userInfoObject.getLong("exp");
                long iat = userInfoObject.getLong("iat");
                //exp and iat are in seconds
                // Expiration is the absolute exp claim converted to milliseconds.
                long expirationDate = exp * 1000;
                // Example: an exp claim of 1500 seconds becomes 1500000 milliseconds.
                token.setExpirationDate(expirationDate);
                // Suffix and subsidiary must be present for parsing to succeed, even though their
                // setters keep nothing.
                JSONObject customAttrs = userInfoObject.getJSONObject("custom_attributes");
                token.setContactId(customAttrs.getString("authorized_contact_id"));
                token.setConsultantKey(customAttrs.getString("authorized_consultant_key"));
                token.setConsultantSuffix(customAttrs.getString("authorized_consultant_suffix"));
                token.setConsultantSubsidiary(customAttrs.getString("authorized_consultant_subsidiary"));
            }
        }
        return token;
    }


    public String getAccessToken() {

        return accessToken;
    }

    public String getConsultantKey() {

        return consultantKey;
    }

    public String getContactId() {

        return contactId;
    }

    /**
     * Returns 0 when no usable id token was parsed.
     */
    public long getExpirationDate() {

        return expirationDate;
    }

    public String getIdToken() {

        return idToken;
    }

    public String getRefreshToken() {

        return refreshToken;
    }

    public String getScope() {

        return scope;
    }

    public String getTokenType() {

        return tokenType;
    }

    public void setAccessToken(String accessToken) {

        this.accessToken = accessToken;
    }

    public void setConsultantKey(String consultantKey) {

        this.consultantKey = consultantKey;
    }

    public void setConsultantSubsidiary(String authorizedConsultantSubsidiary) {
        //not stored
    }

    public void setConsultantSuffix(String authorizedConsultantSuffix) {
        //not stored
    }

    public void setContactId(String contactId) {

        this.contactId = contactId;
    }

    public void setExpirationDate(long expirationDate) {
        String str = "setExpirationDate() date:" + new Date(expirationDate);
        this.expirationDate = expirationDate;
    }

    public void setIdToken(String idToken) {

        this.idToken = idToken;
    }

    public void setRefreshToken(String refreshToken) {

        this.refreshToken = refreshToken;
    }

    public void setScope(String scope) {

        this.scope = scope;
    }

    public void setTokenType(String tokenType) {

        this.tokenType = tokenType;
    }
}
