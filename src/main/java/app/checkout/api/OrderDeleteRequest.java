package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.order.model.Order;
import app.session.AppSession;

public class OrderDeleteRequest extends BaseController {

  public final e0 request;

  public OrderDeleteRequest(AppSession appSession, Order order, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    // The order GUID itself is not checked here; String.format writes a null GUID into the path as
    // "null".
    if (accessToken != null && order != null) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.DELETE);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s",
          accessToken.getConsultantKey(), order.getOrderGuid()));

      e0.a requestBuilder = builder.buildRequest();
      // Tags the call so Dynatrace can tie it to the caller's user action.
      if (dtxAction != null) {
        requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      requestBuilder.d();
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
