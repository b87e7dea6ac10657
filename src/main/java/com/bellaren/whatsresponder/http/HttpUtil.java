/*
 * Builds GET and form-encoded POST calls on HttpURLConnection, and reads the whole reply body back
 * as text through readBody. For error replies, readBody returns the server's body instead of
 * throwing, and it disconnects once the body is read.
 */
package com.bellaren.whatsresponder.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * Plain HTTP calls to the app's server; every request carries HttpSecurity's headers.
 */
public class HttpUtil {

    public static String encodeString(String text) throws IOException {
        // Uses form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(text, "UTF-8");
    }

    public static String getHttpResponseBody(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        HttpSecurity.addSecurityHeaders(connection);
        return readBody(connection);
    }

    /** Posts the table as a form and returns the answer's body. */
    public static String postDataAndGetResponse(String url, Hashtable<String, String> data) throws IOException {
        StringBuilder form = new StringBuilder();
        // Hashtable gives no fixed entry order, so field order in the body can differ between
        // calls. It holds no null keys or values, so encoding never sees null. Example: {name: "a
        // b"} becomes "name=a+b".
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(encodeString(entry.getKey())).append('=').append(encodeString(entry.getValue()));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        HttpSecurity.addSecurityHeaders(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream ends the body before readBody asks for the response code.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readBody(connection);
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        // Codes of 400 and above are read from the error stream, so the caller gets the server's
        // error body. getErrorStream can return null, and the result is then an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            int read;
            if (stream != null) while ((read = stream.read(buffer)) != -1) body.write(buffer, 0, read);
        } finally {
            // Disconnect runs even when reading fails.
            connection.disconnect();
        }
        // The body is decoded as UTF-8 whatever charset the reply declares.
        return body.toString(StandardCharsets.UTF_8.name());
    }
}
