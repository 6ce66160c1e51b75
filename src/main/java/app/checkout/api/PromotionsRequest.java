/*
 * Builds a GET for the consultant's promotions through RequestBuilder's version-two factory, and
 * sends it from getBody. Without an access token request is null and getBody returns null. No
 * tracing tag or cookies are added, and the field is private.
 */
package app.checkout.api;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.auth.model.OAuthToken;
import app.session.AppSession;

public class PromotionsRequest extends BaseController {

  private final Request request;

  public PromotionsRequest(AppSession appSession) {

    OAuthToken accessToken = appSession.getAccessToken();
    if (accessToken != null) {
      RequestBuilder builder = RequestBuilder.newVersionTwoRequest(appSession,
          getConfigurationController(), HttpMethod.GET);

      // request path
      builder.appendPath(String.format("/consultants/%s/promotions",
          accessToken.getConsultantKey()));

      HttpUrl urlObj = builder.newUrlBuilder().build();
      builder.setUrl(urlObj);

      Request.Builder requestBuilder = builder.buildRequest();
      // No explicit get() call; OkHttp's builder defaults to GET unless buildRequest set
      // otherwise.
      request = requestBuilder.build();
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Synchronous; the caller must close the response.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
