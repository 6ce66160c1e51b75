/*
 * Runs after a token refresh. On success it loads the stored inventory, posts it, and reports the
 * post's boolean result with AUTH_OK to the callback under a fixed key. An AuthException starts
 * another refresh while canRetry allows it; otherwise the task reports AUTH_FAILURE with false.
 */
package app.inventory.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;

public class AuthCheckTask extends
    BaseRepositoryTask<AuthResult<Boolean>, Void> {

  private String taskName;

  public AuthCheckTask(Context appContext) {
    super(appContext);
  }

  @Override
  protected void onRefreshSuccess() {
    try {
      // The post's outcome is reported as AUTH_OK with its result.
      AuthResult<Boolean> result = new AuthResult<>();
      result.setStatus(AuthStatus.AUTH_OK);
      result.setResult(getTaskRepository().postInventory(
          getTaskRepository().loadInventoryFromDb()));
      getCallback().onResult(getKey(), result);
    } catch (AuthException e) {
      if (canRetry()) {
        refreshToken(true);
      } else {
        onRefreshFailure();
      }
    }
  }

  @Override
  protected void onRefreshFailure() {
    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_FAILURE);
    result.setResult(false);
    getCallback().onResult(getKey(), result);

  }

  @Override
  public String getKey() {
    // Computed once and cached; every instance gets the same class-name key.
    if (taskName == null) {
      taskName = AuthCheckTask.class.getCanonicalName();
    }
    return taskName;
  }

  @Override
  public void cancel() {
  }

  @Override
  public void finish() {
  }

}
