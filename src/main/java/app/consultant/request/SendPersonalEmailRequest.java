/*
 * Builds, at construction, a POST asking the server to send a personal email from the signed-in
 * consultant, and getBody sends it. The body comes from EmailJson.toJson. When there is no access
 * token, the recipient list is null, or serialization throws, request is left null. getBody then
 * returns null without any network call.
 */
package app.consultant.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.consultant.json.EmailJson;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPersonalEmailRequest extends BaseController {

    /**
     * JSON body type, UTF-8 encoded.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Fixed in the constructor. null marks that no request could be made.
     */
    private final Request request;

    public SendPersonalEmailRequest(AppSession session,
                                    String subject,
                                    String body,
                                    List<Map> recipients) {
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
        requestBuilder.appendPath(String.format("/consultants/%s/messages/emails/sendPersonal",
                accessToken.getConsultantKey()));

        // Body
        String bodyStr = null;
        try {
            // No JSON is produced without recipients
            JSONObject emailJson = EmailJson.toJson(subject, body, recipients);
            // EmailJson.toJson returns null for a null recipient list. That null is kept rather
            // than dereferenced, so it ends in the no-request branch below.
            bodyStr = (emailJson != null) ? emailJson.toString() : null;
        } catch (JSONException ignore) {
        }
        if (bodyStr != null) {
            // Named body2 because the constructor parameter body already holds the email text.
            RequestBody body2 = RequestBody.create(JSON_MEDIA_TYPE, bodyStr);

            // Request
            Request.Builder builder = requestBuilder.buildRequest();
            builder.post(body2);

            request = builder.build();
        } else {
            // Failed to get body
            request = null;
        }
    }

    /**
     * Executes synchronously, blocking the calling thread. The caller must close the Response, and
     * null means no request was built.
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
