/*
 * Builds a GET for the cipher of one credit-card payment on an order when constructed, and sends
 * it when getBody is called. The constructor needs an access token and non-empty order, payment
 * and customer GUIDs. If any is missing, request stays null and getBody returns null without any
 * network call. Otherwise the path holds the token's consultant key and the order and payment
 * GUIDs. CustomerGuid and a fixed ProcessMethod of None go on as query parameters, and the given
 * cookies and tracing tag become headers.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpCookie;
import java.util.List;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

public class CreditCardCipherRequest extends BaseController {

  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * Null when the constructor's checks fail, so callers reading this public field directly must
   * test for null.
   */
  public final Request request;

  public CreditCardCipherRequest(AppSession appSession, String orderGuid, String paymentGuid,
                                 String customerGuid, List<HttpCookie> cookies,
                                 DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null && !(TextUtils.isEmpty(orderGuid) || TextUtils.isEmpty(paymentGuid) || TextUtils.isEmpty(customerGuid))) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.GET);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s/creditCardPayments/%s/cipher",
          accessToken.getConsultantKey(), orderGuid, paymentGuid));

      // The query parameters go on a URL builder taken after the path is appended, and setUrl runs
      // before buildRequest so the built request carries them.
      HttpUrl.Builder urlBuilder = builder.newUrlBuilder();
      //CustomerGuid
      urlBuilder.addQueryParameter("CustomerGuid", customerGuid);
      // ProcessMethod
      urlBuilder.addQueryParameter("ProcessMethod", "None");
      builder.setUrl(urlBuilder.build());

      Request.Builder requestBuilder = builder.buildRequest();

      if (cookies != null) {
        // Each cookie's toString() text is followed by "; ", so two cookies a and b give "a; b; ".
        // An empty, non-null list still adds a Cookie header, with an empty value.
        String cookieString = "";
        for (HttpCookie cookie : cookies) {
          cookieString += cookie.toString() + "; ";
        }
        requestBuilder.addHeader("Cookie", cookieString);
      }

      if (dtxAction != null) {
        // The tag header links this call to the given user action in the monitoring agent; it is
        // left out when no action is passed.
        requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      requestBuilder.get();
      request = requestBuilder.build();
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Runs synchronously on the calling thread and returns the response unread, so the caller
      // must close it.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
