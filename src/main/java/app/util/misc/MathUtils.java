/*
 * Rounds a double to a given number of decimal places, with halves rounded away from zero.
 */
package app.util.misc;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

  public static double roundToPlaces(double value, int places) {
    if (places < 0) {
      throw new IllegalArgumentException("places value must be >= 0");
    }

    // Going through String.valueOf rounds the printed decimal, so 2.675 at 2 places gives 2.68,
    // not the 2.67 its exact binary value would give.
    BigDecimal bd = new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

}
