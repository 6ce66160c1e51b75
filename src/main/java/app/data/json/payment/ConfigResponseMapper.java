/*
 * Builds a ConfigResponse from an org.json object, copying ErrorMessage, IsSuccessful, CID and
 * SettingsCipher when each one is present and non-null.
 */
package app.data.json.payment;

import org.json.JSONException;
import org.json.JSONObject;

import app.order.model.ConfigResponse;

public class ConfigResponseMapper {
	public static ConfigResponse readConfigResponse(JSONObject jConfigResponse) throws JSONException {
		ConfigResponse response = new ConfigResponse();

		// isNull is true for both a missing key and a JSON null, so any of the four fields can be
		// absent and the response keeps its default for it. A present value of the wrong type
		// still throws JSONException.
		if (!jConfigResponse.isNull(Constants.ERROR_MESSAGE)) {
	    response.setErrorMessage(jConfigResponse.getString(Constants.ERROR_MESSAGE));
		}
		if (!jConfigResponse.isNull(Constants.IS_SUCCESSFUL)) {
	    response.setSuccessful(jConfigResponse.getBoolean(Constants.IS_SUCCESSFUL));
		}
		if (!jConfigResponse.isNull(Constants.CID)) {
	    response.setCid(jConfigResponse.getInt(Constants.CID));
		}
		if (!jConfigResponse.isNull(Constants.SETTINGS_CIPHER)) {
	    response.setSettingsCipher(jConfigResponse.getString(Constants.SETTINGS_CIPHER));
		}
    
    return response;
  }
	
	class Constants {
    public static final String ERROR_MESSAGE = "ErrorMessage";
    public static final String IS_SUCCESSFUL = "IsSuccessful";
		public static final String CID = "CID";
		public static final String SETTINGS_CIPHER = "SettingsCipher";
  }
}
