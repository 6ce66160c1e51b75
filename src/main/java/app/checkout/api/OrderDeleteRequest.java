/*
 * Builds a DELETE for one order, addressed by the token's consultant key and the order's GUID, and
 * sends it from getBody. A missing access token or order leaves request null, and getBody then
 * returns null without making a call.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.order.model.Order;
import app.session.AppSession;

public class OrderDeleteRequest extends BaseController {

  /**
   * Null when there is no token or no order.
   */
  public final Request request;

  public OrderDeleteRequest(AppSession appSession, Order order, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null && order != null) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.DELETE);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s",
          accessToken.getConsultantKey(), order.getOrderGuid()));

      Request.Builder requestBuilder = builder.buildRequest();
      // The monitoring tag header is added only when an action is supplied.
      if (dtxAction != null) {
        requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      requestBuilder.delete();
      request = requestBuilder.build();
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Synchronous execution; the caller owns and must close the response.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
