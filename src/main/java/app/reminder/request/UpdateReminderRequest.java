/*
 * Builds an authenticated PUT that replaces one reminder, addressed by its guid, with its JSON
 * form, and getBody sends it. The request stays null when there is no access token or JSON
 * conversion fails, and getBody then returns null without a network call.
 */
package app.reminder.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.reminder.json.ReminderParser;
import app.reminder.model.Reminder;
import app.session.AppSession;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class UpdateReminderRequest extends BaseController
{
    public final Request request;
    
    public UpdateReminderRequest(final AppSession appSession, final Reminder reminder, final DTXAction actionObj) {
        final OAuthToken token = appSession.getAccessToken();
        if (token != null) {
            final RequestBuilder requestBuilder = RequestBuilder.newRequest(appSession, this.getConfigurationController(), HttpMethod.PUT);
            // Only the token is checked above, so reminder must be non-null here. Its guid names
            // the resource, as in /consultants/{key}/reminders/{guid}.
            requestBuilder.appendPath(String.format("/consultants/%s/reminders/%s", token.getConsultantKey(), reminder.getReminderGuid()));
            String json = null;
            try {
                json = ReminderParser.toJson(reminder).toString();
            }
            catch (JSONException ex) {}
            if (json != null) {
                final RequestBody body = RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, json);
                final Request.Builder requestBuild = requestBuilder.buildRequest();
                if (actionObj != null) {
                    requestBuild.addHeader(Dynatrace.getRequestTagHeader(), actionObj.getRequestTag());
                }
                // The same ReminderParser JSON used for create is sent as the PUT body.
                requestBuild.put(body);
                this.request = requestBuild.build();
            }
            else {
                this.request = null;
            }
        }
        else {
            this.request = null;
        }
    }
    
    @Override
    public Response getBody() throws IOException {
        // Blocks the calling thread on OkHttp's synchronous execute; the caller must close the
        // returned Response.
        if (this.request != null) {
            return this.getHttpClient().newCall(this.request).execute();
        }
        return null;
    }
}
