package app.carton.request;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import f.e0;
import f.g0;

import java.io.IOException;

public class CartonFetcher extends BaseController {

  private final e0 request;

  public CartonFetcher(AppSession session, String cartonId) {
    // Without an access token no request is built, and execute then returns null instead of a
    // response.
    if (session.getAccessToken() == null) {
      request = null;
    } else {
      RequestBuilder builder = RequestBuilder.newRequest(session, getBaseUrl(), HttpMethod.GET);
      // cartonId goes into the path as given, so a null id becomes the text "null".
      builder.appendPath(String.format("/orderFulfillment/cartons/%s", cartonId));
      builder.setUrl(builder.newUrlBuilder().d());
      request = builder.buildRequest().b();
    }
  }

  @Override
  public g0 execute() throws IOException {
    if (request != null) {
      return getClient().a(request).h();
    } else {
      return null;
    }
  }
}
