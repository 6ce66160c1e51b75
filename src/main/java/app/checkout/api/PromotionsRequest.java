package app.checkout.api;

import f.e0;
import f.g0;
import f.y;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.auth.model.OAuthToken;
import app.session.AppSession;

public class PromotionsRequest extends BaseController {

  /**
   * Unlike the other requests, request is private, so callers only see the result of getBody.
   */
  private final e0 request;

  public PromotionsRequest(AppSession appSession) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null) {
      // Uses the version-two request builder, unlike the other checkout requests.
      RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession,
          getConfigurationController(), HttpMethod.GET);

      // request path
      builder.appendPath(String.format("/consultants/%s/promotions",
          accessToken.getConsultantKey()));

      y urlObj = builder.newUrlBuilder().d();
      builder.setUrl(urlObj);

      e0.a requestBuilder = builder.buildRequest();
      request = requestBuilder.b();
    } else {
      request = null;
    }
  }

  @Override
  public g0 getBody() {
    g0 result = null;
    if (request != null) {
      result = getHttpClient().a(request).h();
    }
    return result;
  }
}
