package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;
import f.y;

import java.util.Date;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;
import app.util.misc.DateUtils2;

public class OrderGetRequest extends BaseController {

  public final e0 request;

  /**
   * Lists the consultant's orders; same as passing a null orderGuid.
   */
  public OrderGetRequest(AppSession appSession, long timestamp, String nabu,
                         DTXAction dtxAction) {
    this(appSession, timestamp, nabu, null, dtxAction);
  }

  public OrderGetRequest(AppSession appSession, long timestamp, String nabu,
                         String orderGuid, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    // Without a token request stays null and getBody returns null.
    if (accessToken != null) {
      String code = "accessToken:" + accessToken.getAccessToken();
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.GET);

      // request path
      if (orderGuid == null) {
        builder.appendPath(String.format("/consultants/%s/orders",
            accessToken.getConsultantKey()));
      } else {
        builder.appendPath(String.format("/consultants/%s/orders/%s",
            accessToken.getConsultantKey(), orderGuid));
      }

      y.a urlBuilder = builder.newUrlBuilder();
      // Query parameters apply only to the list call. With an orderGuid, timestamp and nabu are
      // ignored.
      if (orderGuid == null) {
        // timestamp is epoch milliseconds, as new Date(long) expects; 1000 means one second after
        // the epoch, not 1000 seconds.
        urlBuilder.c("mlmd",
            DateUtils2.formatIso8601(new Date(timestamp)));
        //Nabu
        urlBuilder.c("nabu", nabu);
      }
      builder.setUrl(urlBuilder.d());

      e0.a requestBuilder = builder.buildRequest();

      if (dtxAction != null) {
        requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      request = requestBuilder.b();
    } else {
      request = null;
    }
  }

  @Override
  public g0 getBody() {
    // Returns null, with no network call, when request is null.
    g0 result = null;
    if (request != null) {
      result = getHttpClient().a(request).h();
    }
    return result;
  }
}
