/*
 * Builds a GET request for one carton when the session holds an access token, and executes it
 * synchronously when getBody is called. Without a token the request is null, and getBody returns
 * null rather than a response.
 */
package app.carton.request;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.session.AppSession;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class CartonFetcher extends BaseController {

  public final Request request;

  public CartonFetcher(AppSession session, String cartonId) {
    if (session.getAccessToken() == null) {
      request = null;
    } else {
      RequestBuilder builder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.GET);
      // For cartonId C1 the appended path is /orderFulfillment/cartons/C1; the id is inserted as
      // given.
      builder.appendPath(String.format("/orderFulfillment/cartons/%s", cartonId));
      builder.setUrl(builder.newUrlBuilder().build());
      request = builder.buildRequest().build();
    }
  }

  @Override
  public Response getBody() throws IOException {
    if (request != null) {
      return getHttpClient().newCall(request).execute();
    } else {
      return null;
    }
  }
}
