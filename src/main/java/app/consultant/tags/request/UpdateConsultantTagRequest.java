/*
 * Builds a PUT that stores one tag for the current consultant, with the tag serialized by
 * TagJsonParser as the JSON body. The request is built once in the constructor. It is left null
 * when there is no access token, the tag is null or serialization fails, and getBody then returns
 * null without a network call. Otherwise getBody executes the request synchronously.
 */
package app.consultant.tags.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.consultant.tags.json.TagJsonParser;
import app.db.tag.models.Tag;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.session.AppSession;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConsultantTagRequest extends BaseController {

    private final Request        request;

    public UpdateConsultantTagRequest(final AppSession appSession, final Tag tag) {
        super();
        OAuthToken accessToken = appSession.getAccessToken();
        if(accessToken != null &&
                tag != null) {
            RequestBuilder reqBuilder = RequestBuilder.newRequest(appSession,
                                                                  getConfigurationController(),
                                                                  HttpMethod.PUT);

            // The tag's label forms the last path segment, for example consultant key k1 and label
            // vip give /consultants/k1/tags/vip.
            final String url = String.format("/consultants/%s/tags/%s",
                                             accessToken.getConsultantKey(),
                                             tag.getLabel());
            reqBuilder.appendPath(url);

            String content = null;
            try {
                JSONObject json = TagJsonParser.toJson(tag);
                content = json.toString();
            } catch (JSONException e) {
                // content stays null, so no request is built
            }

            if(content != null) {
                RequestBody body = RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, content);

                // The body is attached with put on the builder from buildRequestFresh before
                // building.
                Request.Builder  builder = reqBuilder.buildRequestFresh();
                builder.put(body);

                this.request = builder.build();
            } else {
                this.request = null;
            }

        } else {
            this.request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        Response result = null;
        if(request != null) {
            result = getHttpClient().newCall(request).execute();
        }
        return result;
    }
}
