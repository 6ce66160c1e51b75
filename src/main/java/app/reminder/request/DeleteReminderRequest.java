/*
 * Builds an authenticated DELETE for a single reminder, addressed by its guid under the
 * consultant's reminders path, and getBody sends it. Without an access token, or with a null
 * reminder, the request stays null and getBody returns null without contacting the server.
 */
package app.reminder.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.reminder.model.Reminder;
import app.session.AppSession;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteReminderRequest extends BaseController
{
    public final Request request;
    
    public DeleteReminderRequest(final AppSession appSession, final Reminder reminder, final DTXAction actionObj) {
        final OAuthToken token = appSession.getAccessToken();
        if (token != null && reminder != null) {
            final RequestBuilder requestBuilder = RequestBuilder.newRequest(appSession, this.getConfigurationController(), HttpMethod.DELETE);
            // The path has the form /consultants/{key}/reminders/{guid}, with the guid taken from
            // the reminder.
            requestBuilder.appendPath(String.format("/consultants/%s/reminders/%s", token.getConsultantKey(), reminder.getReminderGuid()));
            final Request.Builder requestBuild = requestBuilder.buildRequest();
            if (actionObj != null) {
                requestBuild.addHeader(Dynatrace.getRequestTagHeader(), actionObj.getRequestTag());
            }
            // delete() is called with no argument, so no reminder content is sent.
            requestBuild.delete();
            this.request = requestBuild.build();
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
