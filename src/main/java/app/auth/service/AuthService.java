/*
 * Sends a referral subscription POST for the given key when the session reports a logged-in user,
 * and returns true only when the server answers with a success status. A 401 answer is raised as
 * AuthException to the caller. An IOException is logged and yields false. Any other failed status
 * also yields false.
 */
package app.auth.service;

import android.content.Context;
import android.util.Log;

import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.referral.request.ReferralSubscribeRequest;

import okhttp3.Response;

import java.io.IOException;

public class AuthService extends ContentResolverBase {

  private static final String LOG_TAG = "a";

  public AuthService(Context context) {
    super(context);
  }

  public boolean verifyToken(String accountKey) throws AuthException {
    boolean result = false;
    if (getSession().isLoggedIn()) {
      ReferralSubscribeRequest request = new ReferralSubscribeRequest(
          getSession(), accountKey);
      Response response = null;
      try {
        response = request.getBody();
        if (response.isSuccessful()) {
          result = true;
        } else {
          String statusMsg = "response failed:" + response.code();
          if (response.code() == 401) {
            throw new AuthException();
          }
        }
      } catch (IOException ex) {
        Log.e(LOG_TAG, "Caught java.io.IOException", ex);
      } finally {
        // The body is closed in finally so that the connection is released on every path,
        // including when the 401 exception leaves the method.
        if (response != null && response.body() != null) {
          response.body().close();
        }
      }
    }
    return result;
  }
}
