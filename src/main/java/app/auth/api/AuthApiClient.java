/*
 * Fetches the consultant profile and the active-subscription flag over HTTP, using the repository
 * provided by ContentResolverBase. Both methods return a default straight away when the repository
 * is not available. Otherwise they send a request, turn a 401 into AuthException, log and swallow
 * other I/O errors, and close the response body in finally. fetchSubscription also saves the flag
 * in AppPreferences and puts the HTTP status code in the holder's position, which
 * SubscriptionCheckTask reads.
 */
package app.auth.api;

import android.content.Context;
import android.util.Log;

import app.auth.model.AuthException;
import app.auth.model2.UserProfile;
import consultant.json.ConsultantJson;
import consultant.request.ConsultantDetailRequest;
import consultant.request.ConsultantMycPlusRequest;
import app.base.ContentResolverBase;
import app.prefs.AppPreferences;
import app.search.model.ValueHolder;

import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApiClient extends ContentResolverBase {

    private static final String TAG = "a";

    public AuthApiClient(Context context) {
        super(context);
    }

    public UserProfile fetchConsultant() throws AuthException {

        // Stays null when the repository is unavailable, when parsing fails, on any non-success
        // code other than 401, and on an IOException.
        UserProfile consultant = null;

        if(!getRepository().isAvailable()) {
            return consultant;
        }

        ConsultantDetailRequest userProfileRequest = new ConsultantDetailRequest(getRepository());
        Response res = null;
        try {
            res = userProfileRequest.getBody();
            // Non-success codes other than 401, for example 500, skip both branches and return
            // null.
            if( res.isSuccessful() ) {
                // request successful
                try {
                    consultant = ConsultantJson.parseConsultant(new com.google.gson.stream.JsonReader(res.body().charStream()));
                } catch(IOException pe) {
                    Log.e(TAG, "Error parsing Consultant", pe);
                }
            } else if( res.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // request unsuccessful
                throw new AuthException();
            }

        } catch (IOException ioe) {
            Log.e(TAG, "Caught java.io.IOException", ioe);
        } finally {
            // don't forget to close your response.
            if(res!=null && res.body() != null) {
                // Runs on every path, including the one that throws AuthException, so the body is
                // released either way.
                res.body().close();
            }
        }
        return consultant;
    }

    public ValueHolder<Boolean> fetchSubscription() throws AuthException {

        ValueHolder<Boolean> response = new ValueHolder<>();
        // Stays false unless a success response carries a non-null HasActiveSubscription.
        boolean hasSubscription = false;

        if(!getRepository().isAvailable()) {
            response.setValue(hasSubscription);
            return response;
        }

        ConsultantMycPlusRequest userProfileRequest = new ConsultantMycPlusRequest(getRepository());
        Response res = null;
        try {
            res = userProfileRequest.getBody();
            // The code is recorded before success is checked, so a caller can tell a 503 from a
            // genuine false. When the repository is unavailable the position is never set.
            response.setPosition(res.code());
            if( res.isSuccessful() ) {
                // request successful
                try {

                    String body = res.body().string();
                    JSONObject json = new JSONObject(body);
                    // A missing or null key leaves the result false and leaves the stored
                    // preference unchanged.
                    if( !json.isNull("HasActiveSubscription") ) {
                        hasSubscription = json.getBoolean("HasActiveSubscription");
                        // The flag is saved only when the server sent it, and it is the value
                        // SubscriptionCheckTask falls back to when offline or on a 503.
                        AppPreferences.setHasActiveSubscriptionStatus(getContext(), hasSubscription);
                    }
                } catch(JSONException je) {
                    Log.e(TAG, "Caught org.json.JSONException", je);
                }
            } else if( res.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // request unsuccessful
                throw new AuthException();
            }

        } catch (IOException ioe) {
            Log.e(TAG, "Caught java.io.IOException", ioe);
        } finally {
            // don't forget to close your response.
            if(res!=null && res.body() != null) {
                res.body().close();
            }
        }
        // The value is set on every normal return, so a failed request yields false rather than
        // null.
        response.setValue(hasSubscription);
        return response;
    }
}
