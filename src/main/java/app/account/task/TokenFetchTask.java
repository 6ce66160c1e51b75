/*
 * Requests a response cipher from the service using device info, payment auth info, a username and
 * cookies, and delivers the returned string and cookie pair in an AUTH_OK result. Before the
 * request it writes the shared payment-process timestamp that ProfileFetchTask waits on. If the
 * call throws an auth exception, the task requests a forced token refresh while retries remain,
 * and otherwise delivers an AUTH_FAILURE result with a null payload.
 */
package app.account.task;

import android.content.Context;
import android.util.Pair;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.ConfigResponse;
import app.order.model.OrderPayment;
import app.prefs.AppPreferences;

import java.net.HttpCookie;
import java.util.List;

public class TokenFetchTask extends BaseServiceTask<AuthResult<Pair<String, List<HttpCookie>>>, Void> {
    private static final String TAG = TokenFetchTask.class.getSimpleName();
    private ConfigResponse deviceInfo;
    private OrderPayment authInfo;
    private String cacheKey;
    private String username;
    private Context context;
    private List<HttpCookie> cookies;

    public TokenFetchTask(Context context, ConfigResponse deviceInfo, OrderPayment authInfo, String username, List<HttpCookie> cookies) {
        super(context);
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.authInfo = authInfo;
        this.username = username;
        this.cookies = cookies;
    }

    @Override
    protected void execute() {
        try {
            // Written before the request, so a following express checkout waits 30 seconds from
            // this point.
            AppPreferences.setCdsPaymentProcessTimestamp(context, System.currentTimeMillis());
            Pair<String, List<HttpCookie>> result = getService().fetchResponseCipherFromProtectPay(deviceInfo, authInfo, username, cookies);
            AuthResult<Pair<String, List<HttpCookie>>> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(result);
            getCallback().deliver(getKey(), authResult);
        } catch (AuthException ex) {
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Pair<String, List<HttpCookie>>> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // Both deviceInfo and authInfo must be non-null when the key is first built. The
            // username and cookies do not affect the key.
            cacheKey = TokenFetchTask.class.getCanonicalName() + getService().getClass().getCanonicalName() +
                    deviceInfo.hashCode() + authInfo.getId();
        }
        return cacheKey;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void cancel() {
    }
}
