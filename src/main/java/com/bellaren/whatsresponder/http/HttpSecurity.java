/*
 * Adds four request headers, built from fresh random values, to an outgoing HttpURLConnection.
 * addSecurityHeaders makes a 64-letter salt, the current Unix time in seconds and a random number
 * below that time. It joins them with "|||" and sends the lowercase hex SHA-1 of the joined text
 * with the three inputs. SHA1 relies on convertToHex to turn the 20 digest bytes into 40
 * characters.
 */
package com.bellaren.whatsresponder.http;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class HttpSecurity {

    private static final String TAG = HttpSecurity.class.getName();

    /**
     * One generator shared by salt and number generation.
     */
    private static Random rnd = new SecureRandom();

    public static void addSecurityHeaders(HttpURLConnection httpCon) {

        //---generate salt...
        String salt = generateSalt();

        Log.d(TAG, "salt: " + salt);

        //---generate timestamp (UNIX timestamp).
        final String timestamp = String.valueOf(new Date().getTime()/1000);

        //---generate number.
        final String number = String.valueOf(rnd.nextInt(Integer.valueOf(timestamp)));

        //---concatenate salt, timestamp and number, and compute SHA1 hash...
        final String params = salt + "|||" + timestamp + "|||" +  number;
        String hash = "";
        try {
            hash = SHA1(params);
        } catch (Exception ex) {
            Log.e(TAG, "Exception in SHA1: " + ex.getMessage());
        }

        Log.d(TAG, "hash: " + hash);

        httpCon.setRequestProperty("X-Random-1", salt);
        httpCon.setRequestProperty("X-Random-2", timestamp);
        httpCon.setRequestProperty("X-Random-3", number);
        httpCon.setRequestProperty("X-Random-4", hash);

        Log.d(TAG, "Security headers added");

    }

    /**
     * Appends one random lowercase letter per pass until the salt reaches 64 characters.
     */
    private static String generateSalt() {
        String salt = "";
        while (salt.length() < 64)
            salt += String.valueOf("abcdefghijklmnopqrstuvwxyz".charAt(rnd.nextInt(25)));
        return salt;
    }

    private static String convertToHex(byte[] data) {
        final StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The byte is sign-extended to int before shifting, and the mask keeps only the high
            // nibble: byte 0xA3 gives 0xA, printed as 'a'.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs twice per byte, high nibble then low, so 0xA3 becomes "a3" and each byte adds
            // two characters.
            do {
                buf.append((char)(((halfbyte >= 0) && (halfbyte <= 9)) ? ('0' + halfbyte) : ('a' + (halfbyte - 10))));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /*
     * Computes the lowercase hex SHA-1 digest of the text's ISO-8859-1 bytes.
     */
    public static String SHA1(String text) 
        throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        // Salt letters, digits and separators are all ASCII, so this encoding maps each character
        // to exactly one byte.
        byte[] bytes = text.getBytes("iso-8859-1");
        md.update(bytes, 0, bytes.length);
        byte[] sha1 = md.digest();
        return convertToHex(sha1);
    }

}
