/*
 * Builds a JSON POST that subscribes a referee email under the consultant's locale path, and
 * executes it synchronously in getBody. The body pairs the access token's contact id with the
 * email through ReferralPayload. When there is no access token, or building the JSON fails, the
 * request stays null and getBody returns null in place of a response.
 */
package app.referral.request;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.referral.payload.ReferralPayload;
import app.session.AppSession;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;

public class ReferralSubscribeRequest extends BaseController {

  private static final MediaType JSON_MEDIA_TYPE = MediaType
      .parse("application/json; charset=utf-8");

  /**
   * The request is built once in the constructor; null marks that it could not be built.
   */
  private final Request request;

  public ReferralSubscribeRequest(AppSession session, String refereeEmail) {
    if (session.getAccessToken() == null) {
      request = null;
    } else {
      RequestBuilder builder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.POST);
      builder.appendPath(String.format(
          "/consultants/%s/subscriptions/referrals/", session.getConsultant().getLocale()));
      builder.setUrl(builder.newUrlBuilder().build());

      String payLoad = null;
      try {
        payLoad = ReferralPayload.toJson(new ReferralPayload(
            Integer.valueOf(session.getAccessToken().getContactId()),
            refereeEmail
        )).toString();
      } catch (JSONException ex) {
        // payload stays null, so no request is built
      }
      if (payLoad != null) {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, payLoad);
        // The builder from RequestBuilder supplies the URL and headers, and post attaches the JSON
        // body before build.
        Request.Builder requestBuilder = builder.buildRequest();
        requestBuilder.post(body);
        request = requestBuilder.build();
      } else {
        request = null;
      }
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
