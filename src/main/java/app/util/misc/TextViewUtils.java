package app.util.misc;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;

public class TextViewUtils {

  /**
   * Applies a text appearance style; below API 23 the variant taking a {@link Context} is used.
   */
  public static void setTextAppearanceCompat(TextView textView, Context context, int appearance) {

    int sdk = Build.VERSION.SDK_INT;

    // VERSION_CODES.M is API 23, and only the Context overload exists below it.
    if (sdk < Build.VERSION_CODES.M) {
      textView.setTextAppearance(context.getApplicationContext(), appearance);
    } else {
      textView.setTextAppearance(appearance);
    }
  }
}
