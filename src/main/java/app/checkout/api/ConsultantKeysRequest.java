/*
 * Builds a GET for /consultants/{key}/keys with the SAML variant of the request builder and no
 * cookies, then runs it synchronously in getBody. The only requirement is that an access token is
 * present.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;

import java.util.Locale;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

/**
 * Gets the keys of the logged in consultant
 */
public class ConsultantKeysRequest extends BaseController {

    public final Request request;

    public ConsultantKeysRequest(AppSession session, DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        if (token == null) {
            request = null;
            return;
        }

        // newSamlRequest is used here instead of the newRequest or newUnauthenticatedRequest
        // builders that the other requests in this package use.
        RequestBuilder requestBuilder = RequestBuilder.newSamlRequest(session, getConfigurationController(), HttpMethod.GET);
        // Locale.US keeps the formatting stable whatever the device locale, and %1$s is the first
        // argument, the consultant key.
        requestBuilder.appendPath(String.format(Locale.US,
                "/consultants/%1$s/keys",
                token.getConsultantKey()));
        Request.Builder builder = requestBuilder.buildRequest();

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        request = builder.build();
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
