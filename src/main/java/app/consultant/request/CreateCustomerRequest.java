/*
 * Prepares, at construction, a POST of a customer's profile JSON to the consultant's customers
 * collection, and getBody sends it. request stays null when the session has no access token or
 * when CustomerProfileJson.toJson throws. getBody then returns null without any network call.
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

public class CreateCustomerRequest extends BaseController {

    /**
     * JSON body type, UTF-8 encoded.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once in the constructor and never replaced. null means there is nothing to send.
     */
    private final Request request;

    public CreateCustomerRequest(AppSession session, Customer customer) {
        // Check
        OAuthToken accessToken = session.getAccessToken();
        if (accessToken == null) {
            // Failed to get access token
            request = null;
            return;
        }

        // URL
        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(),
                HttpMethod.POST);
        // The consultant key comes from the session's token, so the customer is created under the
        // signed-in consultant.
        requestBuilder.appendPath(String.format("/consultants/%s/customers",
                accessToken.getConsultantKey()));

        // Request body
        String bodyStr = null;
        try {
            // A JSONException is swallowed here. bodyStr then stays null and the request below is
            // not built.
            bodyStr = CustomerProfileJson.toJson(customer).toString();
        } catch (JSONException ignore) {
        }

        if (bodyStr != null) {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, bodyStr);

            // Request
            Request.Builder builder = requestBuilder.buildRequest();
            builder.post(body);

            request = builder.build();
        } else {
            // Failed to get body
            request = null;
        }
    }

    /**
     * Executes synchronously, blocking the calling thread until the response arrives. The caller
     * owns the returned Response and must close it.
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
