package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.f0;
import f.g0;

import org.json.JSONException;

import app.auth.model.OAuthToken;
import app.data.json.payment.OrderItemParser;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.order.model.CustomOrderKeys;
import app.order.model.Order;
import app.session.AppSession;

public class OrderCreateRequest extends BaseController {

  public final e0 request;

  /**
   * Sends the whole order as JSON to the consultant's orders collection with POST.
   */
  public OrderCreateRequest(AppSession appSession, Order order, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null && order != null) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.POST);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders",
          accessToken.getConsultantKey()));

      // Create JSON Post String
      CustomOrderKeys custom = appSession.getCustomOrderKeys();
      String json = null;

      // A JSONException is swallowed: json stays null, request stays null and getBody returns
      // null. Callers get the same result as with no token.
      try {
        // The body also depends on the session's custom order keys as they are at construction
        // time.
        json = OrderItemParser.toJson(order, custom).toString();
      } catch (JSONException ignored) {
      }
      if (json != null) {
        f0 body = f0.d(RequestConstants.JSON_MEDIA_TYPE, json);
        e0.a requestBuilder = builder.buildRequest();

        if (dtxAction != null) {
          requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        requestBuilder.k(body);
        request = requestBuilder.b();
      } else {
        request = null;
      }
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
