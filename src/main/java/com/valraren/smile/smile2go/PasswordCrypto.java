/*
 * Keeps a random database password in private SharedPreferences, AES-encrypted under a random
 * 128-bit key stored in the same preferences file. getKey returns the stored key or creates and
 * saves one. getPassword, given that key, creates, encrypts and saves a password when none is
 * stored, then decrypts the stored value and returns it. deletePassword blanks only the password,
 * so the next getPassword makes a new one under the existing key.
 */
package com.valraren.smile.smile2go;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCrypto {

    private static String TAG = PasswordCrypto.class.getName();
    private static final String AES = "AES";
    private static final String PASSWORD_ALIAS = "db_password";
    private static final String PASSWORD_KEY_ALIAS = "password_key";

    public static byte[] getKey(Context context) {
        // The preferences file is named after this class.
        SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String keyString = settings.getString(PASSWORD_KEY_ALIAS, null);
        byte[] raw = null;
        if (keyString != null) {
            // The key is stored as Arrays.toString text such as "[12, -5, 100]": the brackets are
            // cut off, the rest is split on ", " and each part is parsed as a signed byte.
            keyString = keyString.substring(1, keyString.length() - 1);
            String[] split = keyString.split(", ");
            raw = new byte[split.length];
            for (int i = 0; i < split.length; i++) {
                raw[i] = Byte.parseByte(split[i]);
            }
        } else {
            Random ranGen = new SecureRandom();
            // 128 bits are 16 bytes.
            byte[] key = new byte[128 / 8];
            ranGen.nextBytes(key);
            raw = key;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PASSWORD_KEY_ALIAS, Arrays.toString(key));
            editor.apply();
        }
        return raw;
    }

    public static String getPassword(Context context, byte[] key128AsByteArray) throws Exception {
        SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The empty default marks that no password exists yet, which is also the state after
        // deletePassword.
        String encryptedPassword = settings.getString(PASSWORD_ALIAS, "");
        if (encryptedPassword.equals("")) {
            byte[] randomBytes = new byte[16];
            new SecureRandom().nextBytes(randomBytes);
            // 16 random bytes give a 24-character Base64 password.
            byte[] password = Base64.encode(randomBytes, Base64.NO_WRAP);
            byte[] encrypted = encrypt(key128AsByteArray, password);
            // encrypt returns Base64 text, so turning it into a String and back loses nothing.
            encryptedPassword = new String(encrypted);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PASSWORD_ALIAS, encryptedPassword);
            editor.apply();
        }
        // Even a newly created password goes through the round trip, so a key that does not match
        // the stored password fails here on every call.
        byte[] decryptedPasswordInBytes = decrypt(key128AsByteArray, encryptedPassword.getBytes());
        String decrypted = new String(decryptedPasswordInBytes);
        return decrypted;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        // encrypt and decrypt use the same transformation string, so they agree on mode and
        // padding.
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        // Base64.DEFAULT adds line breaks, which the decode in decrypt accepts.
        return Base64.encode(encrypted, Base64.DEFAULT);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        byte[] encryptedByteArray = Base64.decode(encrypted, Base64.DEFAULT);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encryptedByteArray);
        return decrypted;
    }

    public static void deletePassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writing an empty string instead of removing the entry has the same effect in
        // getPassword.
        editor.putString(PASSWORD_ALIAS, "");
        editor.apply();
    }
}
