/*
 * Builds, at construction, a GET request for the consultant's mycPlus subscription under
 * /consultants/{id}/subscriptions/mycPlus. getBody executes it synchronously and returns null when
 * no request was built.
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

public class ConsultantMycPlusRequest extends BaseController {
    public final Request request;

    public ConsultantMycPlusRequest(AppSession session) {
        // The request is only built when the session holds an access token
        if (session.getAccessToken() != null) {
            RequestBuilder newRequest = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.GET);
            // The id comes from the session consultant's locale field, which ConsultantJson fills
            // from ConsultantNumber. The token check above does not cover getConsultant, so a
            // consultant must be present too.
            newRequest.appendPath(String.format(Locale.US, "/consultants/%s/subscriptions/mycPlus", new Object[]{session.getConsultant().getLocale()}));
            this.request = newRequest.buildRequest().build();
            return;
        }
        this.request = null;
    }

    @Override
    public Response getBody() throws IOException {
        if (this.request != null) {
            return getHttpClient().newCall(this.request).execute();
        }
        return null;
    }
}
