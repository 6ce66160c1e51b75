/*
 * Builds a PUT that replaces one order, addressed by the consultant key and the order's GUID, with
 * the order turned into JSON along with the session's custom order keys. getBody sends it. A
 * missing token or order, or a JSONException while building the JSON, leaves request null, and
 * getBody then returns null without a call.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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

public class OrderUpdateRequest extends BaseController {

  /**
   * Null when there is no token, no order, or the JSON could not be built.
   */
  public final Request request;

  public OrderUpdateRequest(AppSession appSession, Order order, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null && order != null) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.PUT);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s",
          accessToken.getConsultantKey(), order.getOrderGuid()));

      // Create JSON Post String
      CustomOrderKeys custom = appSession.getCustomOrderKeys();
      String json = null;

      // The JSONException is dropped; the only sign of it is the null request left below.
      try {
        json = OrderItemParser.toJson(order, custom).toString();
      } catch (JSONException ignored) {
      }
      // json stays null only when toJson threw, which is the case where no request is built.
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
      // Blocks until the server answers; the caller must close the returned response.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
