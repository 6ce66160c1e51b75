/*
 * Builds an authenticated POST that sends one reminder as JSON to the consultant's reminders
 * collection, and getBody runs it. The request is built once in the constructor. It stays null
 * when there is no access token or the reminder cannot be turned into JSON, and getBody then
 * returns null without any network call.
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

public class CreateReminderRequest extends BaseController
{
    public final Request request;
    
    public CreateReminderRequest(final AppSession appSession, final Reminder reminder, final DTXAction actionObj) {
        final OAuthToken token = appSession.getAccessToken();
        if (token != null) {
            final RequestBuilder requestBuilder = RequestBuilder.newRequest(appSession, this.getConfigurationController(), HttpMethod.POST);
            // The consultant key from the token selects the collection, giving a path of the form
            // /consultants/{key}/reminders.
            requestBuilder.appendPath(String.format("/consultants/%s/reminders", token.getConsultantKey()));
            String json = null;
            try {
                json = ReminderParser.toJson(reminder).toString();
            }
            catch (JSONException ex) {}
            if (json != null) {
                final RequestBody body = RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, json);
                final Request.Builder requestBuild = requestBuilder.buildRequest();
                // The Dynatrace request tag header is added only when an action was passed, which
                // links this call to that user action.
                if (actionObj != null) {
                    requestBuild.addHeader(Dynatrace.getRequestTagHeader(), actionObj.getRequestTag());
                }
                requestBuild.post(body);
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
        if (this.request != null) {
            return this.getHttpClient().newCall(this.request).execute();
        }
        return null;
    }
}
