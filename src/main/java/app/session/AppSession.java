/*
 * Declares the session contract: the signed-in user profile, API tokens, tax rate, custom order
 * keys and device settings, plus wiping them all. The default methods at the end only forward to
 * abstract members, so an implementation supplies the abstract set and gets those extra names
 * without writing them.
 */
package app.session;

import android.content.Context;

import app.auth.model.AuthDefaults;
import app.auth.model.OAuthToken;
import app.auth.model2.UserProfile;
import app.order.model.CustomOrderKeys;

/**
 * Provides and manages the state of the application's active session.
 */
public interface AppSession {
    UserProfile getConsultant();

    boolean setTaxRate(double taxRate);

    void clearSession();

    String getAuthorGuid();

    String getDbKey();

    AuthDefaults getDeviceConfig(String name);

    Context getContext();

    CustomOrderKeys getCustomOrderKeys();

    OAuthToken parseApiToken(String authCode);

    boolean isTokenExpired();

    boolean isLoggedIn();

    double getTaxRate();

    /**
     * In SessionImpl this sends a refresh request and stores the reply; getAccessToken is the call
     * that only reads the stored token.
     */
    OAuthToken getApiToken();

    boolean saveConsultant(UserProfile consultant);

    boolean saveCustomOrderKeys(CustomOrderKeys customOrderKeys);

    OAuthToken getAccessToken();

    // Other names callers use for the members above.
    default UserProfile getUserProfile() { return getConsultant(); }

    default UserProfile getCurrentUser() { return getConsultant(); }

    default boolean isValid(UserProfile consultant) { return saveConsultant(consultant); }

    default OAuthToken getToken() { return getAccessToken(); }

    default OAuthToken getStoredToken() { return getAccessToken(); }

    default String getUserId() { return getAuthorGuid(); }

    default boolean isAvailable() { return isLoggedIn(); }

    default boolean isNetworkAvailable() { return isLoggedIn(); }

    default boolean isOnline() { return isLoggedIn(); }

    default boolean isReady() { return isLoggedIn(); }
}
