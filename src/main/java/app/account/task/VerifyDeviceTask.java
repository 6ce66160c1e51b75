/*
 * Sends an OrderPayment together with the auth, session and device cookies to the order controller
 * and reports the controller's Boolean answer inside an AuthResult. The constructor keeps the
 * payment in the field named device, keeps the context as context7 and looks up the controller
 * once. Each attempt stores the payment-process time in AppPreferences and then calls the
 * controller. An AuthException leads to refreshToken(true) while canRetry() allows it, and
 * otherwise to onRefreshFailure, which reports AUTH_FAILURE with a null result.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.OrderPayment;
import app.prefs.AppPreferences;

import java.net.HttpCookie;

/**
 * <br>
 * <code>VerifyDeviceTask.java</code>
 * <p/>
 * Sends an order payment to the service and reports its answer.
 */
public class VerifyDeviceTask extends RefreshTokenTask<AuthResult<Boolean>, Void> {
    private static final String TAG21 = VerifyDeviceTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie deviceCookie;
    /**
     * This holds the OrderPayment passed as cpms. Its id is part of the task key.
     */
    private OrderPayment device;
    private Context context7;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     * @param sessionCookie The session cookie.
     * @param deviceCookie The device cookie.
     * @param cpms The payment details.
     */
    public VerifyDeviceTask(Context context,
                               HttpCookie authCookie,
                               HttpCookie sessionCookie,
                            HttpCookie deviceCookie,
                               OrderPayment cpms) {
        super(context);

        context7 = context;
        this.authCookie = authCookie;
        this.sessionCookie = sessionCookie;
        this.deviceCookie = deviceCookie;
        device = cpms;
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

            // The timestamp is written before the payment is sent, so it reflects the latest
            // attempt even when that attempt throws AuthException.
            AppPreferences.setCdsPaymentProcessTimestamp(context7, System.currentTimeMillis());
            // The controller's Boolean is reported as it is with AUTH_OK. A null return would
            // still be sent as a successful status.
            Boolean result= service.setCreditCardAmountForCds(device,
                                                              authCookie,
                                                              sessionCookie,
                                                              deviceCookie);

            AuthResult<Boolean> answer = new AuthResult<Boolean>();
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
        AuthResult<Boolean> answer = new AuthResult<Boolean>();
        answer.setStatus(AuthStatus.AUTH_FAILURE);
        // Failure is reported with a null result, so callers have to check the status first.
        answer.setResult(null);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key is built once and then cached, from the class names, the auth and session
            // cookie strings and the payment's id. The device cookie does not change it.
            // authCookie, sessionCookie and device must all be non-null, because methods are
            // called on each of them.
            cachedKey = VerifyDeviceTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + authCookie.toString()
                        + sessionCookie.toString() + device.getId();
        }

        return cachedKey;
    }
}
