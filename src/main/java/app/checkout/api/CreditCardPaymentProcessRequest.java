/*
 * Builds a PUT that asks the server to process one credit-card payment on an order, and sends it
 * from getBody. It needs an access token and non-empty order and payment GUIDs. Otherwise request
 * is null and getBody returns null without going to the network. No query parameters are added,
 * and the PUT carries only an empty JSON-typed body.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

public class CreditCardPaymentProcessRequest extends BaseController {

  /**
   * Media type for the empty PUT body below.
   */
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  public final Request request;

  public CreditCardPaymentProcessRequest(AppSession appSession, String orderGuid,
      String paymentGuid, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null && !(TextUtils.isEmpty(orderGuid)
        || TextUtils.isEmpty(paymentGuid))) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.PUT);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s/creditCardPayments/%s/process",
          accessToken.getConsultantKey(), orderGuid, paymentGuid));

      // The URL is rebuilt from the builder with nothing added and set back before buildRequest.
      HttpUrl urlObj = builder.newUrlBuilder().build();
      builder.setUrl(urlObj);

      Request.Builder requestBuilder = builder.buildRequest();

      if (dtxAction != null) {
        requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }
      // OkHttp rejects a PUT with no body, so an empty body labelled as JSON is sent rather than
      // none.
      requestBuilder.put(RequestBody.create(JSON_MEDIA_TYPE, ""));
      request = requestBuilder.build();
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Synchronous; returns null when the constructor built no request, otherwise the unread
      // response for the caller to close.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
