/*
 * Builds, at construction, a GET request for one consultant at /consultants/{consultantKey},
 * taking the key from the session's access token.
 */
package consultant.request;

import java.io.IOException;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

import okhttp3.Request;
import okhttp3.Response;

import java.util.Locale;

public class ConsultantDetailRequest extends BaseController {
    public final Request request;

    public ConsultantDetailRequest(AppSession session) {
        // The request is only built when the session holds an access token
        if (session.getAccessToken() != null) {
            RequestBuilder newRequest = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.GET);
            newRequest.appendPath(String.format(Locale.US, "/consultants/%s", new Object[]{session.getAccessToken().getConsultantKey()}));
            this.request = newRequest.buildRequest().build();
            return;
        }
        this.request = null;
    }

    @Override
    public Response getBody() throws IOException {
        if (this.request != null) {
            // execute blocks until the server responds, so getBody must be called off the main
            // thread. The caller owns the returned Response and must close it.
            return getHttpClient().newCall(this.request).execute();
        }
        return null;
    }
}
