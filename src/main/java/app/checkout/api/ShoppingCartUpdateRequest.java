/*
 * Builds a PUT that sends a list of order items as JSON to the consultant's shopping cart, and
 * sends it from getBody. Unlike the order requests it does not check for an access token. The path
 * segment is the consultant's locale taken from the session. A null item list or a JSONException
 * from the parser leaves request null, and getBody then returns null.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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

  public final Request request;

  /**
   * appSession.getConsultant() is dereferenced unchecked, so it must be non-null whenever
   * orderItem is non-null.
   */
  public ShoppingCartUpdateRequest(AppSession appSession, List<OrderItem> orderItem,
      DTXAction dtxAction) {

    if (orderItem != null) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.PUT);

      // request path
      builder.appendPath(String.format("/consultants/%s/shoppingcart",
          appSession.getConsultant().getLocale()));

      // Create JSON Post String
      String json = null;

      // A JSONException is swallowed and leaves json null, which the next test turns into a null
      // request.
      try {
        json = ShoppingCartParser.toJson(orderItem).toString();
      } catch (JSONException ignored) {
      }
      // Only a successful parse produces a request; otherwise the field is set to null.
      if (json != null) {
        RequestBody body = RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, json);
        Request.Builder requestBuilder = builder.buildRequest();

        if (dtxAction != null) {
          requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        requestBuilder.put(body);
        request = requestBuilder.build();
      } else {
        request = null;
      }
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Synchronous; the caller owns the returned response and must close it.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
