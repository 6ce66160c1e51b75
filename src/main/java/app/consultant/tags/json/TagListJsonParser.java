/*
 * Parses a JSON array of tags into a TagSet and turns a TagSet back into a JSON array, delegating
 * each element to TagJsonParser.
 */
package app.consultant.tags.json;

import app.db.tag.models.Tag;
import app.db.tag.models.TagSet;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagListJsonParser {

    public static TagSet parseTagList(final JsonReader reader) throws IOException {
        TagSet result = new TagSet();
        List<Tag> tags = new ArrayList<>();

        // A null reader gives a TagSet with an empty list, not null.
        if (reader != null) {
            reader.beginArray();
            while (reader.hasNext()) {
                Tag tag = TagJsonParser.parseTag(reader);
                // parseTag returns null for label-less tags, which are dropped, so the set may
                // hold fewer tags than the array had elements.
                if (tag != null) {
                    tags.add(tag);
                }
            }
            reader.endArray();
        }
        result.setTags(tags);
        return result;
    }

    public static JSONArray toJsonArray(final TagSet tagSet) throws JSONException {
        JSONArray result;

        // Unlike parsing, a null TagSet gives null rather than an empty array.
        if(tagSet == null) {
            result = null;
        } else {
            result = new JSONArray();
            List<Tag> tags = tagSet.getTags();
            for(Tag tag: tags) {
                JSONObject jsonObject = TagJsonParser.toJson(tag);
                result.put(jsonObject);
            }
        }
        return result;
    }
}
