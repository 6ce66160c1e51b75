package app.net.json;

import b.c.c.i.JsonReader;
import b.c.c.i.JsonToken;

import java.io.IOException;

public class JsonHelper {

  /**
   * Peeks without consuming the token, so the caller must still read or skip it.
   */
  protected static boolean isNotNull(JsonReader reader)
      throws IOException {

    return reader.peek() != JsonToken.NULL;
  }
}
