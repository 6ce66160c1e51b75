/*
 * Converts between one note and the server's JSON. parse reads an object from a Gson stream into a
 * Note, and toJson builds an org.json object for upload bodies. Both use the same keys: NoteGuid,
 * CustomerGuid, Content, NoteDate, LastModified and AuthorGuid, with dates as ISO 8601 strings.
 * pushStatus is neither read nor written here.
 */
package app.data.note.parser;

import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;
import app.data.note.model.Note;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteParser extends JsonHelper {

	public static Note parse(JsonReader reader) throws IOException {
		Note note = new Note();

		if (reader != null) {
			reader.beginObject();
			while (reader.hasNext()) {
				String token = reader.nextName();

				// Like the other keys, NoteGuid is read only after an isNotNull check.
				if (token.equals("NoteGuid") && isNotNull(reader)) {
					note.setNoteGuid(reader.nextString());

				} else if (token.equals("CustomerGuid") && isNotNull(reader)) {
					note.setCustomerGuid(reader.nextString());

				} else if (token.equals("Content") && isNotNull(reader)) {
					note.setContent(reader.nextString());

				} else if (token.equals("NoteDate") && isNotNull(reader)) {
					// The ISO 8601 text becomes epoch milliseconds. If parseIso8601 returns null,
					// the field keeps its 0 default.
					Date noteDate = DateUtils2.parseIso8601(reader.nextString());
					if (noteDate != null) {
						note.setNoteDate2(noteDate.getTime());
					}

				} else if (token.equals("LastModified") && isNotNull(reader)) {
					Date lastModified = DateUtils2.parseIso8601(reader.nextString());
					if (lastModified != null) {
						note.setLastModified(lastModified.getTime());
					}

				} else if (token.equals("AuthorGuid") && isNotNull(reader)) {
					note.setAuthorGuid(reader.nextString());

				} else {
					// Unknown keys, and known keys whose value fails isNotNull, are consumed here
					// so the next nextName call stays in step with the stream.
					reader.skipValue();

				}
			}
			reader.endObject();
		}
		// The whole object has been read by this point, so the stream is positioned correctly even
		// when the result is null for a missing NoteGuid.
		return note.getNoteGuid() != null ? note : null;
	}

	/**
	 * org.json drops a key whose put value is null, so a note with a null GUID, customer, content
	 * or author sends no such key at all.
	 */
	public static JSONObject toJson(Note note) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("NoteGuid", note.getNoteGuid());
		Date noteDate = new Date(note.getNoteDate());
		// A date of 0 or less is sent as an explicit JSON null rather than formatted as the epoch
		// start.
		json.put("NoteDate", note.getNoteDate() > 0 ? DateUtils2.formatIso8601(noteDate) : JSONObject.NULL);
		json.put("CustomerGuid", note.getCustomerGuid());
		json.put("Content", note.getContent());
		json.put("AuthorGuid", note.getAuthorGuid());
		Date lastModified = new Date(note.getTimestamp());
		json.put("LastModified", note.getTimestamp() > 0 ? DateUtils2.formatIso8601(lastModified) : JSONObject.NULL);

		return json;
	}
}
