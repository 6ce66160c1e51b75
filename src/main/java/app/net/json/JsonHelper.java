/*
 * Tells, without consuming anything, whether the reader's next token is something other than JSON
 * null.
 */
package app.net.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class JsonHelper {

  protected static boolean isNotNull(JsonReader reader)
      throws IOException {

    return reader.peek() != JsonToken.NULL;
  }
}
