/*
 * Carries a referrer contact id and a referee email, and turns them into a JSON object with the
 * two keys ReferrerContactId and RefereeEmailAddress.
 */
package app.referral.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralPayload {

  private int referrerContactId;

  private String refereeEmail;

  public ReferralPayload(int referrerContactId, String refereeEmail) {
    this.referrerContactId = referrerContactId;
    this.refereeEmail = refereeEmail;
  }

  /**
   * Reads through the getters; for contact id 42 the object holds ReferrerContactId 42 beside the
   * email under RefereeEmailAddress.
   */
  public static JSONObject toJson(final ReferralPayload payload) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("ReferrerContactId", payload.getReferrerContactId());
    result.put("RefereeEmailAddress", payload.getRefereeEmail());
    return result;
  }

  public String getRefereeEmail() {
    return refereeEmail;
  }

  public int getReferrerContactId() {
    return referrerContactId;
  }

}
