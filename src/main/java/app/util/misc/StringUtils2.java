package app.util.misc;

import java.text.Normalizer;

public class StringUtils2 {

  /**
   * Returns the text in Unicode canonical decomposition (NFD), the form names are stored and
   * searched in.
   */
  public static String normalize(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFD);
  }
}
