package app.referral.request;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.referral.payload.ReferralPayload;
import app.session.AppSession;

import f.a0;
import f.e0;
import f.f0;
import f.g0;

import java.io.IOException;

import org.json.JSONException;

public class ReferralSubscribeRequest extends BaseController {

  private static final a0 JSON_MEDIA_TYPE = a0
      .f("application/json; charset=utf-8");

  private final e0 request;

  public ReferralSubscribeRequest(AppSession session, String refereeEmail) {
    // With no access token, request stays null and execute returns null.
    if (session.getAccessToken() == null) {
      request = null;
    } else {
      RequestBuilder builder = RequestBuilder.newRequest(session, getBaseUrl(), HttpMethod.POST);
      // The consultant id is part of the path, so getConsultant must return a consultant whenever
      // a token is present.
      builder.appendPath(String.format(
          "/consultants/%s/subscriptions/referrals/", session.getConsultant().getId()));
      builder.setUrl(builder.newUrlBuilder().d());

      String payLoad = null;
      try {
        payLoad = ReferralPayload.toJson(new ReferralPayload(
            Integer.valueOf(session.getAccessToken().getContactId()),
            refereeEmail
        )).toString();
      } catch (JSONException ex) {
        // payload stays null, so no request is built
      }
      // A null payload gives the same outcome as a missing token: execute returns null instead of
      // sending anything.
      if (payLoad != null) {
        // The body is sent as JSON encoded in UTF-8.
        f0 body = f0.d(JSON_MEDIA_TYPE, payLoad);
        e0.a_2 requestBuilder = builder.buildRequest();
        requestBuilder.k(body);
        request = requestBuilder.b();
      } else {
        request = null;
      }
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
