/*
 * Posts a credit card payment for a session through the service, together with a request method
 * and an optional cookie list. The service's pair of a boolean and cookies is delivered in an
 * AUTH_OK result. If the call throws an auth exception, the task requests a forced token refresh
 * while retries remain, and otherwise delivers an AUTH_FAILURE result with a null payload.
 */
package app.account.task;

import android.content.Context;
import android.util.Pair;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.net.request.HttpMethod;
import app.order.model.OrderPayment;

import java.net.HttpCookie;
import java.util.List;

public class SessionRefreshTask extends BaseServiceTask<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void> {
    private static final String TAG = SessionRefreshTask.class.getSimpleName();
    private OrderPayment session;
    private HttpMethod sessionInfo;
    private List<HttpCookie> cookies;
    private String cacheKey;

    public SessionRefreshTask(Context context, OrderPayment session, HttpMethod sessionInfo) {
        super(context);
        this.session = session;
        this.sessionInfo = sessionInfo;
    }

    @Override
    protected void execute() {
        try {
            // cookies is null when the three-argument constructor was used, and it is passed to
            // the service as it stands.
            Pair<Boolean, List<HttpCookie>> result = getService().postCreditCardPayment(session, sessionInfo, cookies);
            AuthResult<Pair<Boolean, List<HttpCookie>>> authResult = new AuthResult<>();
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
        AuthResult<Pair<Boolean, List<HttpCookie>>> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // Keyed by the session id, not by the method or cookies, so tasks for the same session
            // share a key.
            cacheKey = SessionRefreshTask.class.getCanonicalName() + getService().getClass().getCanonicalName() +
                    session.getId();
        }
        return cacheKey;
    }

    /**
     * Same as the other constructor, but also supplies the cookies sent with the payment.
     */
    public SessionRefreshTask(Context context, OrderPayment session, HttpMethod sessionInfo, List<HttpCookie> cookies) {
        super(context);
        this.session = session;
        this.sessionInfo = sessionInfo;
        this.cookies = cookies;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }
}
