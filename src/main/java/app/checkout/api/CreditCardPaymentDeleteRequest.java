package app.checkout.api;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.e0;
import f.g0;

import app.auth.model.OAuthToken;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.order.model.Payment;
import app.session.AppSession;

public class CreditCardPaymentDeleteRequest extends BaseController {

  public final e0 request;

  public CreditCardPaymentDeleteRequest(AppSession appSession, Payment payment,
      DTXAction dtxAction) {

    OAuthToken accessToken = appSession.getAccessToken();
    // Only the order GUID is checked for emptiness; a null payment GUID is formatted into the path
    // as "null".
    if (accessToken != null && payment != null && !TextUtils.isEmpty(payment.getOrderGuid())) {
      RequestBuilder builder = RequestBuilder.newRequest(appSession, getConfigurationController(),
          HttpMethod.DELETE);

      // request path
      builder.appendPath(String.format("/consultants/%s/orders/%s/creditCardPayments/%s",
          accessToken.getConsultantKey(), payment.getOrderGuid(), payment.getPaymentGuid()));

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
