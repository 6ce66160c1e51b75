package app.util.misc;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.text.Normalizer;

public class StringUtils {

  /**
   * null or "null" in any case, such as "NULL", becomes JSONObject.NULL. Other strings, including
   * "", pass through unchanged.
   */
  public static Object toJsonValue(String value) {

    if (value == null || value.toLowerCase().equals("null")) {
      return JSONObject.NULL;
    } else {
      return value;
    }
  }

  public static boolean isEmptyOrNullString(@Nullable CharSequence value) {

    // Whitespace-only text such as " " counts as non-empty.
    return TextUtils.isEmpty(value) || value.toString().toLowerCase().equals("null");
  }

  /**
   * Returns the text in Unicode canonical decomposition (NFD), the form names are stored and
   * searched in.
   */
  public static String normalize(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFD);
  }
}
