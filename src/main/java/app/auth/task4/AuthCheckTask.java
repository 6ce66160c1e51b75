/*
 * Runs AuthService.verifyToken for one account key and delivers exactly one AuthResult through the
 * task callback. A normal return is reported as AUTH_OK carrying the boolean. An AuthException is
 * reported as AUTH_FAILURE with a null result instead.
 */
package app.auth.task4;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.service.AuthService;
import app.auth.task.SessionAwareTask;
import app.base.ServiceLocator;

public class AuthCheckTask extends SessionAwareTask<AuthResult<Boolean>, Void> {

  private AuthService authService;

  private String accountKey;

  public AuthCheckTask(String accountKey) {
    this.accountKey = accountKey;
    // The service is resolved once, at construction, so every run reuses the same instance.
    this.authService = ServiceLocator.get(AuthService.class);
  }

  @Override
  public void run() {
    try {
      AuthResult<Boolean> result = new AuthResult<>();
      result.setResult(authService.verifyToken(accountKey));
      result.setStatus(AuthStatus.AUTH_OK);
      getCallback().onResult(getTaskKey(), result);
    } catch (AuthException ae) {
      sendAuthFailure();
    }
  }

  @Override
  public void cancel() {
  }

  @Override
  public void release() {
  }

  @Override
  public String getTaskKey() {
    // The account key is appended to the class name, so checks for different accounts get distinct
    // task keys.
    return AuthCheckTask.class.getCanonicalName() + accountKey;
  }

  private void sendAuthFailure() {
    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_FAILURE);
    result.setResult(null);
    getCallback().onResult(getTaskKey(), result);
  }
}
