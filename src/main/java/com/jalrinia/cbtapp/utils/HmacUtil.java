/*
 * Produces three request headers for a URL: the current Unix time in seconds, a fresh random
 * 16-byte nonce as 32 hex characters, and an HMAC-SHA256 signature. The signature covers both
 * values joined with the URL's path and query. Each call draws a new nonce, so headers are made
 * once per request.
 */
package com.jalrinia.cbtapp.utils;

import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Tanda tangan HMAC-SHA256 untuk request jadwal dan sinkron soal
public class HmacUtil {
    private static final String SECRET = "cbt-jalrinia-hmac-2024";

    // header X-Timestamp, X-Nonce dan X-Signature = hex(HMAC-SHA256(timestamp + "\n" + nonce + "\n" + path?query))
    public static Map<String, String> generateSignatureAndHeaders(String url) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] acak = new byte[16];
        new SecureRandom().nextBytes(acak);
        String nonce = toHex(acak);
        URI uri = URI.create(url);
        String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Timestamp", timestamp);
        headers.put("X-Nonce", nonce);
        headers.put("X-Signature", sign(timestamp + "\n" + nonce + "\n" + path));
        return headers;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02x prints each byte as two lowercase hex digits and treats it as unsigned, so -1
            // becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
