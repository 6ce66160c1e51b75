/*
 * Builds a GET for either a consultant's order list or, given an order GUID, a single order, and
 * sends it from getBody. The four-argument constructor passes a null GUID, which selects the list
 * form. Only the list form adds the mlmd parameter (the timestamp as ISO 8601) and the nabu
 * parameter; the single-order form ignores both values. Without an access token request is null
 * and getBody returns null.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.util.Date;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;
import app.util.misc.DateUtils2;

public class OrderGetRequest extends BaseController {

  public final Request request;

  public OrderGetRequest(AppSession appSession, long timestamp, String nabu,
                         DTXAction dtxAction) {
    // Delegates with a null orderGuid, which picks the list path and its query parameters.
    this(appSession, timestamp, nabu, null, dtxAction);
  }

  public OrderGetRequest(AppSession appSession, long timestamp, String nabu,
                         String orderGuid, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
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

      HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
      if (orderGuid == null) {
        // timestamp is read as milliseconds since the epoch, as the Date(long) constructor
        // expects, and is sent in ISO 8601 text.
        urlBuilder.addQueryParameter("mlmd",
            DateUtils2.formatIso8601(new Date(timestamp)));
        //Nabu
        urlBuilder.addQueryParameter("nabu", nabu);
      }
      builder.setUrl(urlBuilder.build());

      Request.Builder requestBuilder = builder.buildRequest();

      if (dtxAction != null) {
        requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      // No get() call is made; OkHttp's Request.Builder defaults to GET unless buildRequest set
      // another method.
      request = requestBuilder.build();
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Synchronous; null means no token was present when the request was built.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
