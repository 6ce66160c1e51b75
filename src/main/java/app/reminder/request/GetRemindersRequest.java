package app.reminder.request;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;
import app.util.misc.DateUtils2;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import java.util.Calendar;
import java.util.Date;

public class GetRemindersRequest extends BaseController
{
    public final e0 request;
    
    public GetRemindersRequest(final AppSession appSession, final long lastModified, final String nabu, final DTXAction actionObj) {
        this(appSession, lastModified, nabu, null, actionObj);
    }
    
    @Override
    public g0 createRequest() {
        if (this.request != null) {
            return this.getHttpClient().a(this.request).h();
        }
        return null;
    }
    
    /**
     * With a null guid this fetches the list; with a guid it fetches that one reminder and sends
     * no query parameters.
     */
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
            final y.a_2 urlBuilder = builder.newUrlBuilder();
            if (guid == null) {
                final Calendar cal = Calendar.getInstance();
                // Field 2 is Calendar.MONTH, so dds is the current time minus three months.
                cal.add(2, -3);
                final String ddsStr = DateUtils2.formatIso8601(cal.getTime());
                urlBuilder.c("dds", ddsStr);
                // mlmd and nabu are sent only when mlmdLong is positive; with 0 only dds goes out.
                if (mlmdLong > 0L) {
                    final String mlmd = DateUtils2.formatIso8601(new Date(mlmdLong));
                    urlBuilder.c("mlmd", mlmd);
                    urlBuilder.c("nabu", nabu);
                }
            }
            builder.setUrl(urlBuilder.d());
            final e0.a_2 requestBuild = builder.buildRequest();
            if (actionObj != null) {
                requestBuild.a(Dynatrace.getRequestTagHeader(), actionObj.getRequestTag());
            }
            this.request = requestBuild.b();
        }
        else {
            // No token leaves request null, and createRequest then returns null.
            this.request = null;
        }
    }
}
