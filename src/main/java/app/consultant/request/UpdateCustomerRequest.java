/*
 * Builds, at construction, a PUT that replaces one customer's profile at the path keyed by that
 * customer's GUID, and getBody sends it. The body is CustomerProfileJson.toJson of the same
 * customer. request is null when there is no token, the customer is null, or serialization throws,
 * and getBody then returns null.
 */
package app.consultant.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.consultant.json.CustomerProfileJson;
import app.customers.model.Customer;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class UpdateCustomerRequest extends BaseController {

    /**
     * JSON body type, UTF-8 encoded.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final Request request;

    public UpdateCustomerRequest(AppSession session, Customer customer) {
        // Check
        OAuthToken accessToken = session.getAccessToken();
        // A null customer is rejected up front, because its GUID is needed for the path and its
        // profile for the body.
        if ((accessToken == null) || (customer == null)) {
            // Failed to get access token or no customer given
            request = null;
            return;
        }

        // URL
        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(),
                HttpMethod.PUT);
        requestBuilder.appendPath(String.format("/consultants/%s/customers/%s",
                accessToken.getConsultantKey(), customer.getCustomerGuid()));

        // Request body
        String bodyStr = null;
        try {
            // A JSONException is swallowed. bodyStr then stays null and no request is built.
            bodyStr = CustomerProfileJson.toJson(customer).toString();
        } catch (JSONException ignore) {
        }

        if (bodyStr != null) {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, bodyStr);

            // Request
            Request.Builder builder = requestBuilder.buildRequest();
            // PUT sends the full profile JSON, the same form CreateCustomerRequest posts.
            builder.put(body);

            request = builder.build();
        } else {
            // Failed to get body
            request = null;
        }
    }

    /**
     * Blocks until the server answers. The caller closes the Response, and null means no request
     * was built.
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
