/*
 * Logs in with a username, password, domain and existing cookies when the base task reaches its
 * refresh-success hook. It reports the config response and the resulting cookie list as an
 * AuthResult. On an AuthException it hands control back to the base task's refreshToken(true)
 * while canRetry() allows, and otherwise takes the failure path, which delivers AUTH_FAILURE with
 * a null value.
 */
package app.account.task;

import android.content.Context;
import android.util.Pair;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.ConfigResponse;

import java.net.HttpCookie;
import java.util.List;

public class LoginTask2 extends BaseServiceTask<AuthResult<Pair<ConfigResponse, List<HttpCookie>>>, Void> {

    private static final String TAG = LoginTask2.class.getSimpleName();

    private String username;
    private String password;
    private String domain;
    private List<HttpCookie> cookies;

    private String cacheKey;

    public LoginTask2(Context context, String username, String password, String domain, List<HttpCookie> cookies) {
        super(context);

        this.username = username;
        this.password = password;
        this.domain = domain;
        this.cookies = cookies;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    protected void onRefreshSuccess() {
        try{
            Pair<ConfigResponse, List<HttpCookie>> result =
                    getService().login(username, password, domain, cookies);
            AuthResult<Pair<ConfigResponse, List<HttpCookie>>> aResult = new AuthResult<Pair<ConfigResponse, List<HttpCookie>>>();
            aResult.setStatus(AuthStatus.AUTH_OK);
            aResult.setResult(result);
            getCallback().onResult(getTaskKey(), aResult);
        }catch (AuthException e){
            if(canRetry()){
                // This branch itself sends nothing to the callback.
                refreshToken(true);
            }else{
                onRefreshFailure();
            }
        }

    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Pair<ConfigResponse, List<HttpCookie>>> aResult = new AuthResult<Pair<ConfigResponse, List<HttpCookie>>>();
        aResult.setStatus(AuthStatus.AUTH_FAILURE);
        aResult.setResult(null);
        getCallback().onResult(getTaskKey(), aResult);
    }

    @Override
    public String getTaskKey() {
        if(cacheKey == null){
            // The key joins username, password and domain but leaves out the cookies, so two
            // logins that differ only in cookies share one key. It is built once and cached.
            cacheKey = LoginTask2.class.getCanonicalName() + getService().getClass().getCanonicalName()+username+password+domain;
        }

        return cacheKey;
    }
}
