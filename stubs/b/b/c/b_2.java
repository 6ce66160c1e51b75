/*
 * a() reuses the key saved under the alias or makes and saves a new one; its id argument is not
 * used.
 */
package b.b.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the encrypted SharedPreferences library's factory. The data key is kept in the
 * key-store preferences under the alias, wrapped with a key derived from the password.
 */
public class b_2 {

    public static a_2 a(Context context, String prefsName, String keystorePrefsName, String alias,
            int id, String password) throws GeneralSecurityException {
        KeyStore keyStore = new KeyStore(
                context.getSharedPreferences(keystorePrefsName, Context.MODE_PRIVATE), alias, password);
        SecretKey key = keyStore.load();
        if (key == null) {
            key = b.b.c.h.a.a_2.a();
            keyStore.save(key);
        }
        return new a_2(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE), keyStore, key);
    }

    static class KeyStore {
        private final SharedPreferences prefs;
        private final String alias;
        private final String password;

        KeyStore(SharedPreferences prefs, String alias, String password) {
            this.prefs = prefs;
            this.alias = alias;
            this.password = password;
        }

        private SecretKey wrappingKey(byte[] salt) throws GeneralSecurityException {
            // Each save draws a new 16-byte salt, so the saved entry changes even when the key
            // does not.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, "AES");
        }

        SecretKey load() throws GeneralSecurityException {
            String stored = prefs.getString(alias, null);
            if (stored == null) {
                return null;
            }
            String[] parts = stored.split(":");
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.UNWRAP_MODE, wrappingKey(salt));
            return (SecretKey) cipher.unwrap(Base64.decode(parts[1], Base64.NO_WRAP), "AES", Cipher.SECRET_KEY);
        }

        void save(SecretKey key) {
            try {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                Cipher cipher = Cipher.getInstance("AESWrap");
                cipher.init(Cipher.WRAP_MODE, wrappingKey(salt));
                String wrapped = Base64.encodeToString(cipher.wrap(key), Base64.NO_WRAP);
                prefs.edit().putString(alias, Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + wrapped).commit();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
