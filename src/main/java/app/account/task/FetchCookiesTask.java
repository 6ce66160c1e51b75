/*
 * Asks the order controller for the cookies of the review page, passing one auth cookie and a
 * token, and hands the returned list back inside an AuthResult. onRefreshSuccess makes the single
 * controller call and reports AUTH_OK with the list. An AuthException leads to refreshToken(true)
 * while canRetry() allows it. Otherwise it leads to onRefreshFailure, which reports AUTH_FAILURE
 * with a null list under the same key.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;

import java.net.HttpCookie;
import java.util.List;

/**
 * Fetch cookies for the review page.
 */
public class FetchCookiesTask extends RefreshTokenTask<AuthResult<List<HttpCookie>>, Void> {
    private static final String TAG20 = FetchCookiesTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie cookie;
    private String token;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     */
    public FetchCookiesTask(Context context,
                                  HttpCookie authCookie,
                                  String token) {
        super(context);

        cookie = authCookie;
        this.token = token;
        service = ServiceLocator.get(OrderController.class);
    }

    private OrderController getService() {
        return service;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            // The list is passed on unchanged. If this call throws AuthException, the AUTH_OK
            // answer below is not built or sent for this attempt.
            List<HttpCookie> result= service.reviewOrderCookies(cookie, token);

            AuthResult<List<HttpCookie>> answer = new AuthResult<List<HttpCookie>>();
            answer.setStatus(AuthStatus.AUTH_OK);
            answer.setResult(result);
            this.getCallback().onResult(getKey(), answer);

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
        AuthResult<List<HttpCookie>> answer = new AuthResult<List<HttpCookie>>();
        answer.setStatus(AuthStatus.AUTH_FAILURE);
        answer.setResult(null);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key depends only on the class names and the token, not on the cookie, so two
            // tasks with the same token but different cookies share one key. A null token is
            // appended as the text "null" by string concatenation, so it does not throw here.
            cachedKey = FetchCookiesTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + token;
        }

        return cachedKey;
    }

}
