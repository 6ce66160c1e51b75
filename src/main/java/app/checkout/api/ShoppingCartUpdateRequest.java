package app.checkout.api;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.f0;
import f.g0;

import java.util.List;

import org.json.JSONException;

import app.data.json.payment.ShoppingCartParser;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.order.model.OrderItem;
import app.session.AppSession;

public class ShoppingCartUpdateRequest extends BaseController {

  public final e0 request;

  public ShoppingCartUpdateRequest(AppSession appSession, List<OrderItem> orderItem,
      DTXAction dtxAction) {

    // Only the item list is checked. An empty list still produces a request, and the path uses the
    // consultant's id rather than the token's consultant key.
    if (orderItem != null) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.PUT);

      // request path
      builder.appendPath(String.format("/consultants/%s/shoppingcart",
          appSession.getConsultant().getId()));

      // Create JSON Post String
      String json = null;

      // A JSONException is swallowed; request then stays null and getBody returns null.
      try {
        json = ShoppingCartParser.toJson(orderItem).toString();
      } catch (JSONException ignored) {
      }
      if (json != null) {
        f0 body = f0.d(RequestConstants.JSON_MEDIA_TYPE, json);
        e0.a requestBuilder = builder.buildRequest();

        if (dtxAction != null) {
          requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        requestBuilder.l(body);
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
