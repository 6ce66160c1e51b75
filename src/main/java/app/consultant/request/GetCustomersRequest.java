/*
 * Builds a GET for the consultant's customers at construction, and getBody sends it. With no
 * customerKey it targets the whole collection and adds the sync cursor parameters mlmd and nabu.
 * With a customerKey it targets that single customer and adds no query parameters. A missing
 * access token leaves request null.
 */
package app.consultant.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;
import app.util.misc.DateUtils2;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Date;

public class GetCustomersRequest extends BaseController {

    private final Request request;

    /**
     * Lists the collection changed since sinceMillis, because it passes a null customerKey.
     */
    public GetCustomersRequest(AppSession session, long sinceMillis, String nabu) {
        this(session, sinceMillis, nabu, null);
    }

    public GetCustomersRequest(AppSession session,
                               long sinceMillis,
                               String nabu,
                               String customerKey) {
        // Check
        OAuthToken accessToken = session.getAccessToken();
        if (accessToken == null) {
            // Failed to get access token
            request = null;
            return;
        }

        // URL
        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(),
                HttpMethod.GET);
        // The same null test chooses both the path here and whether the query parameters are added
        // below.
        if (customerKey == null) {
            requestBuilder.appendPath(String.format("/consultants/%s/customers",
                    accessToken.getConsultantKey()));
        } else {
            requestBuilder.appendPath(String.format("/consultants/%s/customers/%s",
                    accessToken.getConsultantKey(), customerKey));
        }

        // URL parameters
        HttpUrl.Builder urlBuilder = requestBuilder.newUrlBuilder();
        if (customerKey == null) {
            // Cursor
            urlBuilder.addQueryParameter("mlmd", DateUtils2.formatIso8601(new Date(sinceMillis)));
            urlBuilder.addQueryParameter("nabu", nabu);
        }

        // setUrl must run after the parameters are added and before buildRequest, or they would
        // not appear in the request.
        requestBuilder.setUrl(urlBuilder.build());

        // Request
        request = requestBuilder.buildRequest().build();
    }

    /**
     * Blocks until the server responds. The caller must close the Response, and null means no
     * request was built.
     */
    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            // Execute
            return getHttpClient().newCall(request).execute();
        }

        // No request was generated
        return null;
    }
}
