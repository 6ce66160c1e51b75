package app.checkout.api;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.a0;
import f.e0;
import f.g0;
import f.y;

import java.net.HttpCookie;
import java.util.List;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

/**
 * Each request is built once, in the constructor. request stays null when a precondition fails,
 * and getBody then returns null.
 */
public class CreditCardCipherRequest extends BaseController {

  private static final a0 JSON_MEDIA_TYPE = a0.f("application/json; charset=utf-8");

  public final e0 request;

  public CreditCardCipherRequest(AppSession appSession, String orderGuid, String paymentGuid,
                                 String customerGuid, List<HttpCookie> cookies,
                                 DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    // request is built only with a token and all three GUIDs non-empty; TextUtils.isEmpty counts
    // null as empty.
    if (accessToken != null && !(TextUtils.isEmpty(orderGuid) || TextUtils.isEmpty(paymentGuid) || TextUtils.isEmpty(customerGuid))) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.GET);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s/creditCardPayments/%s/cipher",
          accessToken.getConsultantKey(), orderGuid, paymentGuid));

      y.a urlBuilder = builder.newUrlBuilder();
      //CustomerGuid
      urlBuilder.c("CustomerGuid", customerGuid);
      // ProcessMethod
      urlBuilder.c("ProcessMethod", "None");
      builder.setUrl(urlBuilder.d());

      e0.a requestBuilder = builder.buildRequest();

      // Each cookie's toString() is followed by "; ", so two cookies give "c1; c2; " with a
      // trailing separator. An empty list still adds an empty Cookie header.
      if (cookies != null) {
        String cookieString = "";
        for (HttpCookie cookie : cookies) {
          cookieString += cookie.toString() + "; ";
        }
        requestBuilder.a("Cookie", cookieString);
      }

      if (dtxAction != null) {
        // Tags the call so Dynatrace can tie it to the caller's user action.
        requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      requestBuilder.g();
      request = requestBuilder.b();
    } else {
      request = null;
    }
  }

  @Override
  public g0 getBody() {
    // Returns null, with no network call, when the constructor left request null.
    g0 result = null;
    if (request != null) {
      result = getHttpClient().a(request).h();
    }
    return result;
  }
}
