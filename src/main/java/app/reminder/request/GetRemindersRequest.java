/*
 * Builds an authenticated GET for the consultant's reminders and getBody sends it. It asks either
 * for the whole list or, when a guid is given, for the single reminder with that guid. The list
 * form adds query parameters that limit results by due date and, when a last-modified time is
 * known, by modification time. The request is null when there is no access token.
 */
package app.reminder.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;
import app.util.misc.DateUtils2;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.util.Calendar;
import java.util.Date;

public class GetRemindersRequest extends BaseController
{
    public final Request request;
    
    public GetRemindersRequest(final AppSession appSession, final long lastModified, final String nabu, final DTXAction actionObj) {
        // Convenience form that always asks for the list by passing a null guid.
        this(appSession, lastModified, nabu, null, actionObj);
    }
    
    @Override
    public Response getBody() throws IOException {
        // Blocks on OkHttp's synchronous execute; null is returned without a call when the request
        // could not be built.
        if (this.request != null) {
            return this.getHttpClient().newCall(this.request).execute();
        }
        return null;
    }
    
    public GetRemindersRequest(final AppSession appSession, final long mlmdLong, final String nabu, final String guid, final DTXAction actionObj) {
        final OAuthToken token = appSession.getAccessToken();
        if (token != null) {
            final RequestBuilder builder = RequestBuilder.newRequest(appSession, this.getConfigurationController(), HttpMethod.GET);
            if (guid == null) {
                builder.appendPath(String.format("/consultants/%s/reminders", token.getConsultantKey()));
            }
            else {
                builder.appendPath(String.format("/consultants/%s/reminders/%s", token.getConsultantKey(), guid));
            }
            // The URL builder is taken after the path is appended, and its result is set back on
            // the builder before buildRequest.
            final HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
            if (guid == null) {
                final Calendar cal = Calendar.getInstance();
                // Field 2 is Calendar.MONTH, so dds is the current time moved back three months,
                // then formatted by DateUtils2.formatIso8601.
                cal.add(2, -3);
                final String ddsStr = DateUtils2.formatIso8601(cal.getTime());
                urlBuilder.addQueryParameter("dds", ddsStr);
                // mlmd and nabu are sent only for a positive last-modified time; with 0, only dds
                // is sent.
                if (mlmdLong > 0L) {
                    final String mlmd = DateUtils2.formatIso8601(new Date(mlmdLong));
                    urlBuilder.addQueryParameter("mlmd", mlmd);
                    urlBuilder.addQueryParameter("nabu", nabu);
                }
            }
            builder.setUrl(urlBuilder.build());
            final Request.Builder requestBuild = builder.buildRequest();
            if (actionObj != null) {
                requestBuild.addHeader(Dynatrace.getRequestTagHeader(), actionObj.getRequestTag());
            }
            this.request = requestBuild.build();
        }
        else {
            this.request = null;
        }
    }
}
