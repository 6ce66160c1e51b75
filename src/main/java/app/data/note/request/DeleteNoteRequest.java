/*
 * Prepares a DELETE for one note at /consultants/{consultantKey}/notes/{noteGuid} without a body,
 * and sends it synchronously from getBody. call is null when there is no access token or the note
 * is null, and getBody then returns null without any network call.
 */
package app.data.note.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.data.note.model.Note;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteNoteRequest extends BaseController {
	
	public final Request call;

	public DeleteNoteRequest(AppSession session, Note note, DTXAction userAction) {
		OAuthToken oauthToken = session.getAccessToken();
		if (oauthToken != null && note != null) {
			RequestBuilder request = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.DELETE);
			// String.format writes a null GUID as the text "null", so the path is still built.
			request.appendPath(String.format("/consultants/%s/notes/%s", oauthToken.getConsultantKey(), note.getNoteGuid()));
			Request.Builder builder = request.buildRequest();
			if (userAction != null) {
				builder.addHeader(Dynatrace.getRequestTagHeader(), userAction.getRequestTag());
			}
			builder.delete();
			call = builder.build();
		} else {
			call = null;
		}
	}

	@Override
	public Response getBody() throws IOException {
		if (call != null) {
			// Blocks the calling thread until the server answers; the caller closes the Response.
			return getHttpClient().newCall(call).execute();
		} else {
			return null;
		}
	}
}
