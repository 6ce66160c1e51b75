/*
 * Prepares a GET for either the consultant's whole note list or, when a noteGuid is given, one
 * note at /notes/{noteGuid}. The request is built once in the constructor and sent synchronously
 * by getBody. Without an access token, call is null and getBody returns null.
 */
package app.data.note.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.util.misc.DateUtils2;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.util.Date;

public class GetNotesRequest extends BaseController {
	
	public final Request call;
	private String noteGuid;

	/**
	 * Passes a null noteGuid, which makes this a list request.
	 */
	public GetNotesRequest(AppSession session, long modifiedSince, String nabuId, DTXAction userAction) {
		this(session, modifiedSince, nabuId, null, userAction);
	}

	public GetNotesRequest(AppSession session, long modifiedSince, String nabuId, String noteGuid, DTXAction userAction) {
		this.noteGuid = noteGuid;
		
		OAuthToken oauthToken = session.getAccessToken();
		if (oauthToken != null) {
			RequestBuilder request = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.GET);
			if (this.noteGuid == null) {
				request.appendPath(String.format("/consultants/%s/notes", oauthToken.getConsultantKey()));
			} else {
				request.appendPath(String.format("/consultants/%s/notes/%s", oauthToken.getConsultantKey(), this.noteGuid));
			}
			HttpUrl.Builder urlBuilder = request.newUrlBuilder();
			// Query parameters are added only for a list request with modifiedSince above 0. With
			// modifiedSince 0 the full list is requested, and a single-note request never gets
			// them. The mlmd value is the time in ISO 8601 form, with the nabu id beside it.
			if (modifiedSince > 0 && this.noteGuid == null) {
				urlBuilder.addQueryParameter("mlmd", DateUtils2.formatIso8601(new Date(modifiedSince)));
				urlBuilder.addQueryParameter("nabu", nabuId);
			}
			// setUrl runs before buildRequest so that the built request carries the query
			// parameters.
			request.setUrl(urlBuilder.build());
			Request.Builder builder = request.buildRequest();

			if (userAction != null) {
				builder.addHeader(Dynatrace.getRequestTagHeader(), userAction.getRequestTag());
			}
			call = builder.build();
		} else {
			call = null;
		}
	}

	@Override
	public Response getBody() throws IOException {
		if (call != null) {
			return getHttpClient().newCall(call).execute();
		} else {
			return null;
		}
	}
}
