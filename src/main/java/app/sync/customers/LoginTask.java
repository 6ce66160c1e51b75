/*
 * Posts a batch of customers with the given credentials and cookies once the token refresh
 * succeeds, and publishes the outcome as an AuthResult.
 */
package app.sync.customers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.net.util.ConnectivityUtil;

public class LoginTask extends ContextRepoTask<AuthResult<Boolean>, Void> {
	private String cacheKey;
	private String username, password;
	private ArrayList<Map> cookies;
	public LoginTask(Context context, String username, String password, ArrayList<Map> cookies) {
		super(context);
		this.username = username;
		this.password = password;
		this.cookies = cookies;
	}

	@Override
	protected void onRefreshSuccess() {
		// Offline, the task publishes AUTH_OK with false instead of attempting the post.
		if (ConnectivityUtil.isConnected(getContext())) {
			try {
				boolean success = getRepo().postCustomersBatch(username, password, cookies);
				AuthResult<Boolean> r = new AuthResult<Boolean>();
				r.setStatus(AuthStatus.AUTH_OK);
				r.setResult(success);
				getListener().publish(getCacheKey(), r);
			} catch (AuthException e) {
				// On an AuthException, the token is refreshed again while canRetry allows;
				// otherwise AUTH_FAILURE is published with a null result.
				if (canRetry()) {
					refreshToken(true);
				} else {
					onRefreshFailure();
				}
			}
		} else {
			/*
			 * If we don't have connectivity then we deliver false because
			 * nothing was able to be synced as of now.
			 */
			AuthResult<Boolean> r = new AuthResult<Boolean>();
			r.setStatus(AuthStatus.AUTH_OK);
			r.setResult(false);
			getListener().publish(getCacheKey(), r);
		}
	}

	@Override
	protected void onRefreshFailure() {
		AuthResult<Boolean> r = new AuthResult<Boolean>();
		r.setStatus(AuthStatus.AUTH_FAILURE);
		r.setResult(null);
		getListener().publish(getCacheKey(), r);
	}

	@Override
	public String getCacheKey() {
		// The username is not part of the key, so logins for different users share one cache key.
		if (cacheKey == null) {
			cacheKey = LoginTask.class.getCanonicalName()
					+ getRepo().getClass().getCanonicalName();
		}
		return cacheKey;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onRelease() {
	}

}
