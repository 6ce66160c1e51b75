/*
 * Derives the API locale code from the locale in the app's current resource configuration. Each
 * Locale's code is memoised in a static map, so later lookups skip the comparison.
 */
package app.net.request;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleHelper {

  private static Map<Locale, String> localeCodeCache = new HashMap<>();

  public static String toApiLocaleCode(Locale locale) {

    String value = localeCodeCache.get(locale);

    if (value == null) {
      // Only the language is compared, so es-MX and es-ES both give es-US, while English and every
      // other language give en-US.
      if (locale.getLanguage().toLowerCase().equals("es")) {
        value = "es-US";
      } else {
        value = "en-US";
      }

      localeCodeCache.put(locale, value);
    }

    return value;
  }

  public static String getApiLocaleCode(Context context) {

    Locale locale = getLocale(context);
    return toApiLocaleCode(locale);
  }

  public static Locale getLocale(Context context) {

    Resources resources = context.getResources();
    Configuration conf = resources.getConfiguration();
    return conf.locale;
  }

  public static boolean isSpanish(Context context) {

    // True exactly when the configured locale's language is Spanish.
    return getApiLocaleCode(context).equals("es-US");
  }
}
