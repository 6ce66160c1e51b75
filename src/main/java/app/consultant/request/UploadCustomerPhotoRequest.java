/*
 * Builds, at construction, a PUT that uploads a customer's photo bytes as a PNG to that customer's
 * photo path under the signed-in consultant, and getBody sends it. Only a missing access token
 * leaves request null. getBody then returns null without any network call.
 */
package app.consultant.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.customers.model.Customer;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadCustomerPhotoRequest extends BaseController {

    /**
     * Every upload is labelled image/png, whatever format the bytes are in.
     */
    private static final MediaType PNG_MEDIA_TYPE = MediaType.parse("image/png");

    private final Request request;

    public UploadCustomerPhotoRequest(AppSession session, Customer customer) {
        // Check
        OAuthToken accessToken = session.getAccessToken();
        if (accessToken == null) {
            // Failed to get access token
            request = null;
            return;
        }

        // URL
        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(),
                HttpMethod.PUT);
        // customer must be non-null, because its GUID forms the path and its bytes form the body.
        requestBuilder.appendPath(String.format("/consultants/%s/customers/%s/photo",
                accessToken.getConsultantKey(), customer.getCustomerGuid()));

        // Body
        RequestBody body = RequestBody.create(PNG_MEDIA_TYPE, customer.getPhotoByteArray());

        // Request
        Request.Builder builder = requestBuilder.buildRequest();
        builder.put(body);

        request = builder.build();
    }

    /**
     * Blocks until the upload completes. The caller must close the Response, and null means no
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
