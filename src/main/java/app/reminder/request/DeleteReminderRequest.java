package app.reminder.request;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.reminder.model.Reminder;
import app.session.AppSession;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;

public class DeleteReminderRequest extends BaseController
{
    public final e0 request;
    
    /**
     * The request stays null when there is no access token or no reminder, and createRequest then
     * returns null without sending anything. A reminder whose GUID is null yields the path segment
     * "null".
     */
    public DeleteReminderRequest(final AppSession appSession, final Reminder reminder, final DTXAction actionObj) {
        final OAuthToken token = appSession.getAccessToken();
        if (token != null && reminder != null) {
            final RequestBuilder requestBuilder = RequestBuilder.newRequest(appSession, this.getConfigurationController(), HttpMethod.DELETE);
            requestBuilder.appendPath(String.format("/consultants/%s/reminders/%s", token.getConsultantKey(), reminder.getReminderGuid()));
            final e0.a_2 requestBuild = requestBuilder.buildRequest();
            // The Dynatrace tag header is added only when an action is given.
            if (actionObj != null) {
                requestBuild.a(Dynatrace.getRequestTagHeader(), actionObj.getRequestTag());
            }
            requestBuild.d();
            this.request = requestBuild.b();
        }
        else {
            this.request = null;
        }
    }
    
    @Override
    public g0 createRequest() {
        if (this.request != null) {
            return this.getHttpClient().a(this.request).h();
        }
        return null;
    }
}
