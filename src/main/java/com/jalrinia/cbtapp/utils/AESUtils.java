/*
 * Encrypts and decrypts strings with AES in GCM mode under a key derived from a constant string.
 * encrypt draws a fresh 12-byte IV for each call and returns Base64 of the IV followed by the
 * ciphertext and its 128-bit tag. decrypt splits that same layout back apart. ExamActivity calls
 * decrypt on question text and falls back to the raw text when it throws.
 */
package com.jalrinia.cbtapp.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Enkripsi teks soal dan opsi yang disimpan di sqlite: AES-GCM, IV acak di depan, teks Base64
public class AESUtils {
    private static final String KUNCI = "cbt-jalrinia-soal-2024";
    private static final int IV_LENGTH = 12;

    public static String encrypt(String teks) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on every call means the same text encrypts to different output each
        // time; GCM must not reuse an IV under one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, kunci(), new GCMParameterSpec(128, iv));
        // The output is the text bytes plus 16 tag bytes. For example, 5 bytes of text give 21
        // bytes; with the 12-byte IV that makes 33 bytes, or 44 Base64 characters.
        byte[] hasil = cipher.doFinal(teks.getBytes("UTF-8"));
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + hasil.length);
        buffer.put(iv).put(hasil);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    // melempar exception bila teks bukan hasil encrypt (mis. teks polos)
    public static String decrypt(String teks) throws Exception {
        byte[] data = Base64.decode(teks, Base64.NO_WRAP);
        // Data of 12 bytes or fewer cannot hold an IV plus ciphertext, so it is rejected before
        // the cipher runs.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Bukan teks terenkripsi");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 12 bytes and the rest is ciphertext plus tag. doFinal
        // throws when the tag does not match, such as for altered data or a different key.
        cipher.init(Cipher.DECRYPT_MODE, kunci(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    private static SecretKeySpec kunci() throws Exception {
        // SHA-256 turns the constant into 32 bytes, giving an AES-256 key. The key is recomputed
        // on every call.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KUNCI.getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }
}
