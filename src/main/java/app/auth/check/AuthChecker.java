/*
 * Calls the terms endpoints for the logged-in session and turns each HTTP outcome into a boolean.
 * A 401 is raised as AuthException so a calling task can refresh the token and retry. Both methods
 * take the session from getRepository() and run the request synchronously through getBody(). Both
 * close the response body in a finally block. When the session is not logged in, no request is
 * made and each method returns its starting value.
 */
package app.auth.check;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.mycplus.terms.MycPlusTermsGetRequest;
import app.mycplus.terms.MycPlusTermsPostRequest;
import app.session.AppSession;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the terms requests for the current session.
 *
 */
public class AuthChecker
        extends ContentResolverBase {

    private static final String TAG = "a";

    public AuthChecker(Context context) {
        super(context);
    }

    /*
        Reads the terms version of the logged-in session; throws AuthException on a 401 response.
     */
    public boolean requiresTermsAcceptance() throws AuthException {
        // Starts true, so a logged-out session, a non-401 failure, an IO error or a JSON parse
        // error all report that terms acceptance is required.
        boolean result = true;
        AppSession consultant = getRepository();
        if (consultant.isLoggedIn()) {
            MycPlusTermsGetRequest request = new MycPlusTermsGetRequest(consultant);
            Response response = null;
            try {
                //execute request
                response = request.getBody();
                //parse results
                if (response != null && response.isSuccessful()) {
                    // An OkHttp body can be read only once; the finally block still closes it
                    // afterwards.
                    String strResp = response.body().string();
                    // A literal "null" body, in any letter case, means there is no terms record,
                    // which gives false.
                    if (!"null".equalsIgnoreCase(strResp)) {
                        try {
                            JSONObject termsJsonObj = new JSONObject(strResp);
                            // Only an empty or "null" TermsVersion clears the flag; any other
                            // value, or a missing key, keeps true. Example: {"TermsVersion":""}
                            // gives false, {"TermsVersion":"3"} gives true.
                            if (termsJsonObj.has("TermsVersion") &&
                                    TextUtils.isEmpty(termsJsonObj.getString("TermsVersion"))) {
                                // empty terms version
                                result = false;
                            } else if (termsJsonObj.has("TermsVersion") &&
                                    termsJsonObj.getString("TermsVersion").equalsIgnoreCase("null")) {
                                // "null" terms version
                                result = false;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing customer list:" + e.getMessage(), e);
                        }
                    } else {
                        result = false;
                    }
                } else {
                    String msg = "response failed:";
                    String str = "[null response]";
                    if (response != null) {
                        str = String.valueOf(response.code());
                    }
                    msg += str;
                    // A 401 is the only failure that escapes as AuthException; other codes fall
                    // through with the result still true.
                    if (response != null && response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught " + "java.io.IOException" + "", e);
            } finally {
                // Running in finally releases the connection on every path, including when
                // AuthException is thrown from inside the try.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return result;
    }

    /*
        True when the post request for the logged-in session succeeds; throws AuthException on a 401 response.
     */
    public boolean isConsultantValid() throws AuthException {
        // Starts false, so a logged-out session, a non-401 failure or an IO error all report
        // invalid.
        boolean success = false;
        AppSession consultant = getRepository();
        if (consultant.isLoggedIn()) {
            MycPlusTermsPostRequest request = new MycPlusTermsPostRequest(consultant);
            Response response = null;
            try {
                //execute request
                response = request.getBody();
                //parse results
                if (response.isSuccessful()) {
                    success = true;
                } else {
                    String msg = "response failed:" + response.code();
                    // Raised so the calling task can refresh its token and retry the check.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught " + "java.io.IOException" + "", e);
            } finally {
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return success;
    }
}
