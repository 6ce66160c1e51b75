package app.checkout.api;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.a0;
import f.e0;
import f.f0;
import f.g0;
import f.y;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

public class CreditCardPaymentProcessRequest extends BaseController {

  private static final a0 JSON_MEDIA_TYPE = a0.f("application/json; charset=utf-8");

  public final e0 request;

  public CreditCardPaymentProcessRequest(AppSession appSession, String orderGuid,
      String paymentGuid, DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    // request is built only with a token and both GUIDs non-empty; null counts as empty.
    if (accessToken != null && !(TextUtils.isEmpty(orderGuid)
        || TextUtils.isEmpty(paymentGuid))) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.PUT);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s/creditCardPayments/%s/process",
          accessToken.getConsultantKey(), orderGuid, paymentGuid));

      y urlObj = builder.newUrlBuilder().d();
      builder.setUrl(urlObj);

      e0.a requestBuilder = builder.buildRequest();

      if (dtxAction != null) {
        requestBuilder.a(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }
      // The body is empty, zero bytes, but is still sent with a JSON media type.
      requestBuilder.l(f0.d(JSON_MEDIA_TYPE, ""));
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
