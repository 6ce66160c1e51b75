/*
 * Each value is kept as one Base64 string: a fresh 12-byte GCM nonce, then the AES/GCM ciphertext
 * of a type letter plus the value's text; key names are kept as given, unencrypted.
 */
package b.b.c;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the encrypted SharedPreferences library: a SharedPreferences that keeps every value
 * AES/GCM-encrypted with the key it is given, in a plain SharedPreferences.
 */
public class a_2 implements SharedPreferences {

    private final SharedPreferences store;
    private final b_2.KeyStore keyStore;
    private SecretKey key;

    a_2(SharedPreferences store, b_2.KeyStore keyStore, SecretKey key) {
        this.store = store;
        this.keyStore = keyStore;
        this.key = key;
    }

    /** Removes every value. */
    public void b() {
        store.edit().clear().commit();
    }

    /** Re-encrypts the stored values with a new key and keeps that key. */
    public synchronized void a(SecretKey newKey) {
        Map<String, String> plain = new HashMap<>();
        for (String k : store.getAll().keySet()) {
            plain.put(k, decrypt(store.getString(k, null)));
        }
        key = newKey;
        keyStore.save(newKey);
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> e : plain.entrySet()) {
            editor.putString(e.getKey(), encrypt(e.getValue()));
        }
        editor.commit();
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    // Values are stored as a type letter and the text of the value.
    private String read(String k, char type) {
        String v = decrypt(store.getString(k, null));
        // A value written under another type letter reads as absent, so the getter returns its
        // default instead of throwing ClassCastException as the platform's SharedPreferences does.
        return v != null && v.charAt(0) == type ? v.substring(1) : null;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (String k : store.getAll().keySet()) {
            String v = decrypt(store.getString(k, null));
            if (v != null) {
                // Every value comes back as a String with its letter stripped, not as the Integer,
                // Boolean or Set the platform's getAll gives; a string set comes back in its
                // stored encoded form.
                all.put(k, v.substring(1));
            }
        }
        return all;
    }

    @Override
    public String getString(String k, String defValue) {
        String v = read(k, 's');
        return v != null ? v : defValue;
    }

    @Override
    public Set<String> getStringSet(String k, Set<String> defValues) {
        String v = read(k, 'S');
        if (v == null) {
            return defValues;
        }
        Set<String> set = new HashSet<>();
        for (String item : v.split("\n", -1)) {
            if (!item.isEmpty()) {
                set.add(new String(Base64.decode(item, Base64.NO_WRAP), StandardCharsets.UTF_8));
            }
        }
        return set;
    }

    @Override
    public int getInt(String k, int defValue) {
        String v = read(k, 'i');
        return v != null ? Integer.parseInt(v) : defValue;
    }

    @Override
    public long getLong(String k, long defValue) {
        String v = read(k, 'l');
        return v != null ? Long.parseLong(v) : defValue;
    }

    @Override
    public float getFloat(String k, float defValue) {
        String v = read(k, 'f');
        return v != null ? Float.parseFloat(v) : defValue;
    }

    @Override
    public boolean getBoolean(String k, boolean defValue) {
        String v = read(k, 'b');
        return v != null ? Boolean.parseBoolean(v) : defValue;
    }

    @Override
    public boolean contains(String k) {
        return store.contains(k);
    }

    @Override
    public Editor edit() {
        final SharedPreferences.Editor editor = store.edit();
        return new Editor() {
            private Editor put(String k, char type, String v) {
                editor.putString(k, encrypt(type + v));
                return this;
            }

            @Override
            public Editor putString(String k, String v) {
                return v == null ? remove(k) : put(k, 's', v);
            }

            @Override
            public Editor putStringSet(String k, Set<String> values) {
                if (values == null) {
                    return remove(k);
                }
                StringBuilder sb = new StringBuilder();
                for (String item : values) {
                    sb.append(Base64.encodeToString(item.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append('\n');
                }
                return put(k, 'S', sb.toString());
            }

            @Override
            public Editor putInt(String k, int v) {
                return put(k, 'i', String.valueOf(v));
            }

            @Override
            public Editor putLong(String k, long v) {
                return put(k, 'l', String.valueOf(v));
            }

            @Override
            public Editor putFloat(String k, float v) {
                return put(k, 'f', String.valueOf(v));
            }

            @Override
            public Editor putBoolean(String k, boolean v) {
                return put(k, 'b', String.valueOf(v));
            }

            @Override
            public Editor remove(String k) {
                editor.remove(k);
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
