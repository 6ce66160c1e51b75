/*
 * Validates an email address against Android's EMAIL_ADDRESS pattern, treating null as invalid;
 * the whole text must match.
 */
package app.util.misc;

import android.util.Patterns;

public class EmailValidator {
    public static boolean isValidEmail(CharSequence email) {
        if (email == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
