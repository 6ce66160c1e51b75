/*
 * Persists session values as strings in an encrypted preferences object that is opened lazily on
 * first use. These values are the API token, consultant profile, IBS number, author GUID, tax
 * rate, custom order keys, a database key and a hashed login PIN. Structured values are stored as
 * JSON text and parsed back on each read. The API token is also cached in memory and checked
 * against the stored key before the cache is trusted. PINs are hashed with PBKDF2 using a random
 * salt that is generated once and kept in the same preferences. Saving a different consultant
 * resets encryption and rekeys the database while carrying the current token across.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.auth.model.OAuthToken;
import app.auth.model2.UserProfile;
import app.data.json.payment.KeyRingMapper;
import app.order.model.CustomOrderKeys;

import com.torderio.marykayandroid.db.TordeRioDbProvider;

import consultant.json.ConsultantJson;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the data that is persistent throughout the user session (i.e. until the user "logs out").
 *
 * The data that is managed by this class can be thought of as "keys", i.e. session values that are
 * cached locally and relied upon to get the application from one functional state to a different
 * functional state.
 */
public class SessionStore {
    private static final String TAG = "c";
    private static final String SECURE_PREFS_NAME = "tordeRioAuth";
    private static final String KEYSTORE_PREFS_NAME = "tordeRioAuthKey";
    private static final String KEY_ALIAS_OLD = "tordeRioAuthKeyAlias";
    private static final String KEY_API_TOKEN = "tordeRioApiToken";
    private static final String KEY_DB_KEY = "tordeRioDbKey";
    private static final String KEY_AUTHOR_GUID = "tordeRioAuthorGuid";
    private static final String CUSTOM_ORDER_KEYS = "tordeRioCustomOrderTotalsKeys";
    private static final String KEY_LOGIN_PIN_KEY = "tordeRioLoginPinKey";
    private static final String KEY_LOGIN_PIN_SALT = "tordeRioLoginPinSalt";
    private static final String KEY_CONSULTANT = "tordeRioConsultant";
    private static final String KEY_IBS_NUMBER = "tordeRioConsultantIbsNumber";
    private static final String KEY_TAX_RATE = "tordeRioTaxRate";
    private final Context appContext;
    /**
     * Null until the first getPrefs call. If opening fails it stays null, and the open is retried
     * on the next getPrefs call.
     */
    private b.b.c.a_2 securePrefs;
    /**
     * Last token read from or successfully committed to storage. clearToken and resetEncryption
     * set it back to null.
     */
    private OAuthToken cachedToken = null;

    /**
     * Creates a new SessionStore.
     *
     * @param context context used to open the secure preferences.
     */
    public SessionStore(Context context) {
        // Only the application context is kept; no preferences are opened here.
        appContext = context.getApplicationContext();
    }

    /**
     * Hashes the PIN with PBKDF2 using the given salt.
     *
     * @param pin  the PIN to hash
     * @param salt the salt
     * @return hashed PIN, or null if it could not be hashed
     */
    public static String hashPin(char[] pin, byte[] salt) {
        SecretKey passKey = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1000 iterations and a 256-bit key give 32 bytes before Base64. The same PIN and salt
            // always produce the same string, which verifyLoginPin relies on.
            KeySpec keySpec = new PBEKeySpec(pin, salt, 1000, 256);
            passKey = factory.generateSecret(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(TAG, "Error encoding PIN:" + e.getMessage());
        }
        // Returns null when the algorithm or key spec is rejected; both PIN callers treat null or
        // empty as failure.
        return passKey != null ? Base64.encodeToString(passKey.getEncoded(), Base64.DEFAULT) : null;
    }

    private byte[] generateSalt() {
        SecureRandom random = new SecureRandom();
        // 64 random bytes, which getOrCreateSalt stores Base64 encoded.
        byte[] bytesSalt = new byte[64];
        random.nextBytes(bytesSalt);
        return bytesSalt;
    }

    private String getLoginPinKey() {
        return getPrefs().getString(KEY_LOGIN_PIN_KEY, null);
    }

    private byte[] getOrCreateSalt() {
        byte[] salt;
        String saltStr = getPrefs().getString(KEY_LOGIN_PIN_SALT, null);
        // The salt is created once and then reused. Without persisting it, storeLoginPin and
        // verifyLoginPin would hash with different salts and never match.
        if (!TextUtils.isEmpty(saltStr)) {
            salt = Base64.decode(saltStr, Base64.DEFAULT);
        } else {
            salt = generateSalt();
            getPrefs().edit().putString(KEY_LOGIN_PIN_SALT, Base64.encodeToString(salt, Base64.DEFAULT)).apply();
        }
        return salt;
    }

    private b.b.c.a_2 getPrefs() {
        if (securePrefs == null) {
            securePrefs = openSecurePrefs(appContext);
        }
        return securePrefs;
    }

    private b.b.c.a_2 openSecurePrefs(Context context) {
        b.b.c.a_2 encryptedSharedPreferences = b.b.c.c_2.b().c(64206);
        if (encryptedSharedPreferences == null) {
            try {
                encryptedSharedPreferences = b.b.c.b_2.a(context, SECURE_PREFS_NAME, KEYSTORE_PREFS_NAME,
                        KEY_ALIAS_OLD, 64206, "PREFS_PASSWORD_PLACEHOLDER");
                b.b.c.c_2.b().a(64206, SECURE_PREFS_NAME, KEY_ALIAS_OLD, encryptedSharedPreferences);
            } catch (GeneralSecurityException exception) {
                // On a GeneralSecurityException the error is logged and null is returned, so
                // securePrefs stays unset.
                Log.e(TAG, "Caught java.security.GeneralSecurityException", exception);
            }
        }
        return encryptedSharedPreferences;
    }

    /**
     * Clears the cached and the stored API token.
     */
    public void clearToken() {
        // Dropping the cache first means a later getApiToken rereads storage instead of returning
        // the old token.
        cachedToken = null;

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(KEY_API_TOKEN);
        editor.apply();
    }

    /**
     * Clears the {@link #KEY_LOGIN_PIN_KEY} from shared preferences that hold consultant's PIN key.
     */
    public void clearLoginPin() {
        // Only the hash is removed. The salt stays, so a PIN stored later is hashed with the same
        // salt.
        getPrefs().edit().remove(KEY_LOGIN_PIN_KEY).apply();
        // TODO: Keep KEY_LOGIN_PIN_SALT in shared preferences?
    }

    /**
     * Clears the secure preferences and generates a new encryption key.
     */
    public void resetEncryption() {
        // The cached token is dropped so that getApiToken rereads the preferences after the reset.
        cachedToken = null;

        getPrefs().b();
        SecretKey secretKey = b.b.c.h.a.a_2.a();
        getPrefs().a(secretKey);
    }

    public String getDbKey() {
        // Returns null when storeDbKey has never written a value.
        return getPrefs().getString(KEY_DB_KEY, null);
    }

    public boolean isLoginPinMissing() {
        // True when no hash is stored, including an empty stored string.
        return TextUtils.isEmpty(getLoginPinKey());
    }

    public String getAuthorGuid() {
        String authorGuid = getPrefs().getString(KEY_AUTHOR_GUID, null);
        // A GUID is generated and saved on the first read, so later calls return that same value.
        if (TextUtils.isEmpty(authorGuid)) {
            authorGuid = UUID.randomUUID().toString();
            setAuthorGuid(authorGuid);
        }
        return authorGuid;
    }

    public UserProfile getConsultant() {
        String consultant = getPrefs().getString(KEY_CONSULTANT, null);
        UserProfile userProfile = null;
        // Returns null when nothing is stored or when parsing throws IOException.
        if (!TextUtils.isEmpty(consultant)) {
            try {
                com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(consultant));
                userProfile = ConsultantJson.parseConsultant(reader);
            } catch (IOException e) {
                Log.e(TAG, "Error de-serializing Consultant", e);
            }
        }
        return userProfile;
    }

    public String getConsultantIbsNumber() {
        String ibsNumber = getPrefs().getString(KEY_IBS_NUMBER, null);
        // An empty stored string is normalised to null, so callers only need a null check.
        if (!TextUtils.isEmpty(ibsNumber)) {
            return ibsNumber;
        }
        return null;
    }

    public CustomOrderKeys getCustomOrderKeys() {
        String customOrderKeys = getPrefs().getString(CUSTOM_ORDER_KEYS, null);
        CustomOrderKeys keysResponse = null;
        // Returns null when nothing is stored or when the JSON cannot be parsed.
        if (!TextUtils.isEmpty(customOrderKeys)) {
            try {
                keysResponse = KeyRingMapper.readKeyRing(new JSONObject(customOrderKeys));
            } catch (JSONException e) {
                Log.e(TAG, "Error de-serializing KeysResponse", e);
            }
        }
        return keysResponse;
    }

    public synchronized OAuthToken getApiToken() {
        // Another SessionStore may have cleared the stored token; the cached copy is then dropped.
        if (cachedToken != null && getPrefs().contains(KEY_API_TOKEN)) {
            return cachedToken;
        }
        // The cache is empty or stale, so the stored JSON is reread. A missing, empty or
        // unparseable value leaves the cache null and returns null. The method is synchronized, so
        // concurrent readers on one instance parse one at a time.
        cachedToken = null;

        String apiToken = getPrefs().getString(KEY_API_TOKEN, null);
        if (apiToken == null) {
            Log.e(TAG, "ACCESS TOKEN = null");
        }
        if (!TextUtils.isEmpty(apiToken)) {
            try {
                cachedToken = OAuthToken.fromJson(new JSONObject(apiToken));
            } catch (JSONException exception) {
                cachedToken = null;
                Log.e(TAG, "Caught org.json.JSONException", exception);
            }
        }
        return cachedToken;
    }

    public double getTaxRate() {
        String taxRateString = getPrefs().getString(KEY_TAX_RATE, null);
        // Returns -1 when no rate was stored; for example, storeTaxRate(0.0825) stores "0.0825"
        // and this returns 0.0825. A malformed stored string makes Double.parseDouble throw
        // NumberFormatException.
        return taxRateString != null ? Double.parseDouble(taxRateString) : -1d;
    }

    public void setAuthorGuid(String guid) {
        // A null GUID is ignored, leaving any existing value in place.
        if (guid != null) {
            getPrefs().edit().putString(KEY_AUTHOR_GUID, guid).apply();
        }
    }

    public boolean storeConsultant(UserProfile consultant) {
        if (consultant != null) {
            // The IBS number is written from getLocale() before serialization is tried, so it is
            // updated even when toJson fails and false is returned.
            getPrefs().edit().putString(KEY_IBS_NUMBER, consultant.getLocale()).apply();
            JSONObject json = null;
            try {
                json = ConsultantJson.toJson(consultant);
            } catch (JSONException e) {
                Log.e(TAG, "Error serializing Consultant", e);
            }
            if (json != null) {
                // When a different consultant logs in, the encryption is reset and the DB is
                // rekeyed, keeping the current API token.
                UserProfile existingConsultant = getConsultant();
                if (existingConsultant != null &&
                        !existingConsultant.getConsultantGuid().equalsIgnoreCase(consultant.getConsultantGuid())) {
                    // The token is read before the reset, which drops the cached copy, and it is
                    // written back after the rekey delete.
                    OAuthToken token = getApiToken();
                    resetEncryption();
                    appContext.getContentResolver().delete(TordeRioDbProvider.REKEY_DB_URI, null, null);
                    storeApiToken(token);
                }

                // apply() writes asynchronously, but a getConsultant call on the same preferences
                // right after sees the new value.
                getPrefs().edit().putString(KEY_CONSULTANT, json.toString()).apply();
                return true;
            }
        }
        return false;
    }

    public boolean storeCustomOrderKeys(CustomOrderKeys keys) {
        if (keys != null) {
            JSONObject keysJson = null;
            try {
                // Returns false for null keys or a serialization failure, leaving the previous
                // stored value untouched.
                keysJson = KeyRingMapper.writeKeyRing(keys);
            } catch (JSONException e) {
                Log.e(TAG, "Error serializing KeysResponse", e);
            }
            if (keysJson != null) {
                getPrefs().edit().putString(CUSTOM_ORDER_KEYS, keysJson.toString()).apply();
                return true;
            }
        }
        return false;
    }

    public void storeDbKey(String dbKey) {
        getPrefs().edit().putString(KEY_DB_KEY, dbKey).apply();
    }

    /**
     * A null token, a JSONException or a failed commit all return false and leave the previous
     * cache in place.
     */
    public boolean storeApiToken(OAuthToken apiToken) {
        if (apiToken != null) {
            try {
                // commit writes synchronously, so the token is persisted before returning. The
                // cache is updated only when serialization and the commit succeeded.
                boolean committed = getPrefs().edit().putString(KEY_API_TOKEN, OAuthToken.toJson(apiToken).toString())
                        .commit();
                String status = "TOKEN WRITE STATE IS : " + committed;
                if (!committed) {
                    return false;
                }
                cachedToken = apiToken;
                return true;

            } catch (JSONException exception) {
                Log.e(TAG, "Caught org.json.JSONException", exception);
            }
        }
        return false;
    }

    public boolean storeLoginPin(char[] pin) {
        boolean isStored = false;
        // The salt is created on the first PIN store, and the new hash replaces any previous PIN.
        byte[] orCreateSalt = getOrCreateSalt();
        String pinKey = hashPin(pin, orCreateSalt);
        if (!TextUtils.isEmpty(pinKey)) {
            getPrefs().edit().putString(KEY_LOGIN_PIN_KEY, pinKey).apply();
            isStored = true;
        }
        return isStored;
    }

    /**
     * Adds [taxRate] to shared preferences key {@link #KEY_TAX_RATE}.
     *
     * @param taxRate the tax rate to store
     * @return always true
     */
    public boolean storeTaxRate(double taxRate) {
        String message = "[storeTaxRate] taxRate:" + taxRate;
        // When storing a new tax rate, the previous rate is overwritten.
        getPrefs().edit()
               .putString(KEY_TAX_RATE, Double.toString(taxRate))
               .apply();
        return true;
    }

    public boolean verifyLoginPin(char[] pin) {
        byte[] orCreateSalt = getOrCreateSalt();
        String pinKey = hashPin(pin, orCreateSalt);
        String storedKey = getLoginPinKey();
        // Both hashes must be non-empty and equal. This returns false when no PIN is stored or
        // when hashing fails, even if the salt was created just now.
        return !TextUtils.isEmpty(pinKey) && !TextUtils.isEmpty(storedKey) && pinKey.equals(storedKey);
    }
}
