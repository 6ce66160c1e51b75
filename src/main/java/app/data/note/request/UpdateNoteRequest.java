package app.data.note.request;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.data.note.model.Note;
import app.data.note.parser.NoteParser;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import f.a0;
import f.e0;
import f.f0;
import f.g0;

import org.json.JSONException;

public class UpdateNoteRequest extends BaseController {
	
	/**
	 * The body is sent as UTF-8 JSON.
	 */
	private static final a0 JSON_MEDIA_TYPE = a0.f("application/json; charset=utf-8");
	public final e0 call;

	/**
	 * PUT sends the whole note. call stays null when there is no token, no note, or the note
	 * cannot be turned into JSON, and getBody then sends nothing and returns null.
	 */
	public UpdateNoteRequest(AppSession session, Note note, DTXAction userAction) {
		OAuthToken oauthToken = session.getAccessToken();
		if (oauthToken != null && note != null) {
			RequestBuilder request = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.PUT);
			// The GUID in the path and the NoteGuid in the body both come from this note.
			request.appendPath(String.format("/consultants/%s/notes/%s", oauthToken.getConsultantKey(), note.getNoteGuid()));

			String json = null;
			try {
				json = NoteParser.toJson(note).toString();
			} catch (JSONException e) {
				// Ignore exception
			}

			if (json != null) {
				f0 requestBody = f0.d(JSON_MEDIA_TYPE, json);

				e0.a_2 builder = request.buildRequest();
				if (userAction != null) {
					builder.a(Dynatrace.getRequestTagHeader(), userAction.getRequestTag());
				}
				builder.l(requestBody);

				call = builder.b();
			} else {
				call = null;
			}
		} else {
			call = null;
		}
	}

	@Override
	public g0 getBody() {
		if (call != null) {
			return getHttpClient().a(call).h();
		} else {
			return null;
		}
	}
}
