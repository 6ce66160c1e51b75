/*
 * Media types shared by request bodies: the JSON and plain-text types declare UTF-8, while the
 * form-encoded type declares no charset.
 */
package app.net.request;

import okhttp3.MediaType;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class RequestConstants {

  /**
   * MediaType.parse returns null for a malformed string, so these literals must stay valid media
   * types.
   */
  public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
  public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
  public static final MediaType PLAIN_TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

  static {

    new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'", Locale.US)
        .setTimeZone(TimeZone.getTimeZone("UTC"));
  }
}
