/*
 * Prepares a POST of one note to the signed-in consultant's notes collection, with the note's JSON
 * from NoteParser.toJson as the body. The request is built in the constructor and sent only when
 * getBody runs. call stays null when there is no access token, the note is null, or the JSON
 * cannot be built, and getBody then returns null.
 */
package app.data.note.request;

import java.io.IOException;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.data.note.model.Note;
import app.data.note.parser.NoteParser;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class CreateNoteRequest extends BaseController {
	private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
	public final Request call;

	public CreateNoteRequest(AppSession session, Note note, DTXAction userAction) {
		OAuthToken oauthToken = session.getAccessToken();
		if (oauthToken != null && note != null) {
			RequestBuilder request = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.POST);
			request.appendPath(String.format("/consultants/%s/notes", oauthToken.getConsultantKey()));

			String json = null;
			try {
				json = NoteParser.toJson(note).toString();
			} catch (JSONException e) {
				// Ignore exception
			}

			if (json != null) {
				RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json);

				Request.Builder builder = request.buildRequest();
				if (userAction != null) {
					// Tags the HTTP call with the Dynatrace user action so monitoring can link the
					// two.
					builder.addHeader(Dynatrace.getRequestTagHeader(), userAction.getRequestTag());
				}
				builder.post(requestBody);

				call = builder.build();
			} else {
				call = null;
			}
		} else {
			call = null;
		}
	}

	@Override
	public Response getBody() throws IOException {
		if (call != null) {
			// execute blocks until the response arrives, so this must run off Android's main
			// thread. As usual with OkHttp, the caller must close the returned Response.
			return getHttpClient().newCall(call).execute();
		} else {
			return null;
		}
	}
}
