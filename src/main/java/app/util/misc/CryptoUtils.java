/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, exchanging bytes as
 * Base64 text without line wraps. encrypt draws a random 16-byte IV and returns the ciphertext and
 * IV together. decrypt takes the same key plus that IV and ciphertext, and returns the UTF-8
 * plaintext. Both use the key's ASCII bytes directly as the AES key, so only 16-, 24- or
 * 32-character keys pass cipher initialisation. Checked crypto and encoding exceptions are logged
 * under logTag and turned into ERROR_RETURN_VALUE instead of being thrown.
 */
package app.util.misc;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CryptoUtils {

  /**
   * The value returned by a failed encryption
   */
  private static final String ERROR_RETURN_VALUE = "";

  /**
   * The tag for the encryption class
   */
  private static final String logTag = "c";


  public static String decrypt(String key, String iv, String encrypted, JSONObject events) {

    // A null or empty key, IV or ciphertext returns ERROR_RETURN_VALUE at once, without logging.
    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv) || TextUtils.isEmpty(encrypted)) {
      return ERROR_RETURN_VALUE;
    }

    SecretKeySpec skeySpec;

    try {
      skeySpec = new SecretKeySpec(key.getBytes("US-ASCII"), "AES");

    } catch (UnsupportedEncodingException ex) {
      Log.e(logTag, "Error encrypting String:" + ex.getMessage(), ex);
      return ERROR_RETURN_VALUE;
    }

    // The IV must decode to 16 bytes, the AES block size; otherwise init throws
    // InvalidAlgorithmParameterException, which is caught below.
    byte[] ivByte = Base64.decode(iv, Base64.NO_WRAP);
    IvParameterSpec ivSpec = new IvParameterSpec(ivByte);

    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
      // With a wrong key or altered ciphertext, the padding check on the last block normally fails
      // here with BadPaddingException.
      byte[] ciphertext = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
      return new String(ciphertext, "UTF-8");

    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
        InvalidAlgorithmParameterException | UnsupportedEncodingException |
        IllegalBlockSizeException | BadPaddingException ex) {
      Log.e(logTag, "Error encrypting String:" + ex.getMessage(), ex);
    }

    return ERROR_RETURN_VALUE;
  }


  /**
   * Encrypts a string using the provided key using AES; returns the Base64 ciphertext and IV
   */
  public static String[] encrypt(String key, String plainText) {
    // Every return path gives a two-element array, so callers can read indexes 0 and 1 without a
    // length check.
    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(plainText)) {
      return new String[] {ERROR_RETURN_VALUE, ERROR_RETURN_VALUE};
    }

    SecretKeySpec skeySpec;
    try {
      skeySpec = new SecretKeySpec(key.getBytes("US-ASCII"), "AES");
    } catch (UnsupportedEncodingException ex) {
      Log.e(logTag, "Error encrypting String:" + ex.getMessage(), ex);
      return new String[] {ERROR_RETURN_VALUE, ERROR_RETURN_VALUE};
    }

    // CBC needs an IV as long as one AES block, 16 bytes, which is filled with random bytes below.
    byte [] ivByte = new byte [16];
    try {
      SecureRandom iv = SecureRandom.getInstance("SHA1PRNG");
      iv.nextBytes(ivByte);
    } catch (NoSuchAlgorithmException ex) {
      Log.e(logTag, "Error encrypting String:" + ex.getMessage(), ex);
    }
    IvParameterSpec ivSpec = new IvParameterSpec(ivByte);

    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
      byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
      String encryptedString = new String(Base64.encode(encrypted,
          Base64.NO_WRAP), "UTF-8");
      // Index 0 is the Base64 ciphertext and index 1 the Base64 IV; decrypt needs both, plus the
      // same key.
      return new String[] {encryptedString, Base64.encodeToString(ivByte, Base64.NO_WRAP)};
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
        InvalidAlgorithmParameterException | UnsupportedEncodingException |
        IllegalBlockSizeException | BadPaddingException ex) {
      Log.e(logTag, "Error encrypting String:" + ex.getMessage(), ex);
    }

    return new String[] {ERROR_RETURN_VALUE, ERROR_RETURN_VALUE};
  }
}
