/*
 * Implements the session by handing stored values to a SessionStore and making the two token
 * network calls itself: an authorization-code exchange and a refresh. Each call parses the JSON
 * reply into an OAuthToken and persists it through the store. On construction the instance
 * subscribes to the environment registry taken from PluginRegistry, and any applied environment
 * change wipes the session. Login and expiry checks read the token back from the store, so they
 * see whatever the last successful exchange saved.
 */
package app.session;

import android.content.Context;
import android.util.Log;

import app.auth.model.AuthDefaults;
import app.auth.model.OAuthToken;
import app.auth.model2.UserProfile;
import app.auth.request.AuthCodeRequest;
import app.auth.request.RefreshTokenRequest;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.order.model.CustomOrderKeys;
import app.prefs.AppPreferences;

import com.torderio.marykayandroid.db.TordeRioDbProvider;

import okhttp3.Response;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.registry.PluginInitializer;
import plugin.registry.PluginRegistry;

public class SessionImpl implements AppSession, PluginInitializer<EnvironmentConfig> {
    private static final String TAG = "d";
    /**
     * Five minutes, 300000 ms. Tokens are treated as expired this long before their real
     * expiration time.
     */
    private static final long TOKEN_EXPIRATION_PADDING = TimeUnit.MINUTES.toMillis(5);
    private final EnvironmentRegistry configManager;
    private final Context appContext;
    private final SecureRandom secureRandom = new SecureRandom();
    SessionStore store;

    public SessionImpl(Context context, SessionStore store) {
        // Keeps the application context rather than the caller's, so a short-lived context such as
        // an Activity is not retained by the session.
        appContext = context.getApplicationContext();
        this.store = store;
        // configManager must be assigned before registerListener runs, since that method calls
        // addListener on it.
        this.configManager = PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);

        registerListener();
    }

    private void saveToken(OAuthToken apiToken) {
        store.storeApiToken(apiToken);
    }

    @Override
    public UserProfile getConsultant() {
        return store.getConsultant();
    }

    @Override
    public boolean setTaxRate(double taxRate) {
        return store.storeTaxRate(taxRate);
    }

    @Override
    public void clearSession() {
        // Order of the wipe: the secure store is reset first, then the plain app preferences are
        // cleared, then a delete is issued on the provider's REKEY_DB_URI.
        store.resetEncryption();
        AppPreferences.clearAll(getContext());
        appContext.getContentResolver().delete(TordeRioDbProvider.REKEY_DB_URI, null, null);
    }

    @Override
    public String getAuthorGuid() {
        return store.getAuthorGuid();
    }

    @Override
    public String getDbKey() {
        // Reads the value that storeConsultant saves from the profile's getLocale(), not the
        // KEY_DB_KEY entry that SessionStore.getDbKey reads.
        return store.getConsultantIbsNumber();
    }

    @Override
    public AuthDefaults getDeviceConfig(String scope) {
        return null;
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public CustomOrderKeys getCustomOrderKeys() {
        return store.getCustomOrderKeys();
    }

    @Override
    public OAuthToken parseApiToken(String authCode) {
        // Exchanges the code through AuthCodeRequest, and a successful reply body is parsed and
        // saved before the token is returned. A null or unsuccessful response, an IOException or
        // unparseable JSON all return null and leave the stored token as it was.
        AuthCodeRequest authCodeRequest = new AuthCodeRequest(authCode);
        Response response = null;
        try {
            response = authCodeRequest.getBody();
            if (response != null && response.isSuccessful()) {
                String s = response.body().string();
                OAuthToken oAuthToken = OAuthToken.fromJson(new JSONObject(s));
                saveToken(oAuthToken);
                return oAuthToken;
            } else {
                return null;
            }

        } catch (IOException e) {
            Log.e(TAG, "Caught java.io.IOException", e);
        } catch (JSONException e) {
            Log.e(TAG, "Caught org.json.JSONException", e);
        } finally {
            // The finally block runs on every path, including both early returns, so the response
            // body is always closed once a response exists.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return null;
    }

    @Override
    public boolean isTokenExpired() {
        // Expiry uses the strict after() on the clock plus TOKEN_EXPIRATION_PADDING: with an
        // expiration at 1000 ms and the padded clock at 1000 ms, the token is not yet expired.
        OAuthToken accessToken = store.getApiToken();
        Date currentTime = new Date(System.currentTimeMillis() + TOKEN_EXPIRATION_PADDING);
        // A missing token counts as expired. Example: a token expiring at 12:00:00 is reported
        // expired once the real clock passes 11:55:00.
        return accessToken == null || currentTime.after(new Date(accessToken.getExpirationDate()));
    }

    @Override
    public boolean isLoggedIn() {
        // Only checks that a stored token parses; an expired token still counts as logged in.
        return store.getApiToken() != null;
    }

    @Override
    public double getTaxRate() {
        return store.getTaxRate();
    }

    @Override
    public OAuthToken getApiToken() {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(getAccessToken());
        Response response = null;
        try {
            response = refreshTokenRequest.getBody();
            if (response != null && response.isSuccessful()) {
                String accessToken = response.body().string();
                OAuthToken oAuthToken = OAuthToken.fromJson(new JSONObject(accessToken));
                // Whatever refresh token the reply parsed is replaced by the stored one before
                // saving, so later refreshes keep using it.
                oAuthToken.setRefreshToken(getAccessToken().getRefreshToken());
                saveToken(oAuthToken);
                return oAuthToken;
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Caught java.io.IOException", e);
        } catch (JSONException e) {
            Log.e(TAG, "Caught org.json.JSONException", e);
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return null;
    }

    @Override
    public boolean saveConsultant(UserProfile consultant) {

        return store.storeConsultant(consultant);
    }

    @Override
    public boolean saveCustomOrderKeys(CustomOrderKeys customOrderKeys) {
        return store.storeCustomOrderKeys(customOrderKeys);
    }

    @Override
    public OAuthToken getAccessToken() {
        return store.getApiToken();
    }

    public void registerListener() {
        configManager.addListener(this);
    }

    @Override
    public void apply(Context context, EnvironmentConfig item) {
        // Ignores both arguments and clears the whole session on any applied environment
        // configuration.
        clearSession();
    }
}
