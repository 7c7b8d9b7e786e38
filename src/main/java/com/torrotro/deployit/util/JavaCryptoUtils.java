/*
 * SHA-1 digests and their rendering as hex text.
 */
package com.torrotro.deployit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class JavaCryptoUtils {
    private JavaCryptoUtils() {
    }

    public static MessageDigest getSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finishes the digest and gives it in lower-case hex.
     */
    public static String digest(MessageDigest md) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // %02x gives two digits per byte, unsigned: 0x0a is "0a" and -1 is "ff", so a SHA-1
            // gives 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
