/*
 * Turns passwords into marked, encrypted text and back. Each instance derives one AES key from its
 * key text; getInstance shares one built from the default key text. ensureEncrypted leaves text
 * alone when it carries the marker and decrypts under this key, and encrypts it otherwise.
 * Decryption failures of any kind surface as IllegalArgumentException.
 */
package com.torrotro.deployit.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords with AES-GCM under a key derived from a key text. Encrypted text is the
 * marker followed by the Base64 of the random IV and the ciphertext; GCM's tag makes text
 * encrypted under another key fail to decrypt.
 */
public class PasswordEncrypter {
    private static final String MARKER = "{aes}";
    private static final int IV_LENGTH = 12;
    /**
     * Built when the class initializes, from the default key text.
     */
    private static final PasswordEncrypter INSTANCE = new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public PasswordEncrypter(String keyText) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            // The first 16 bytes of the SHA-256 hash give an AES-128 key; a null key text fails
            // with NullPointerException.
            this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PasswordEncrypter getInstance() {
        return INSTANCE;
    }

    public boolean isEncodedAndDecryptable(String text) {
        // Without the marker, no decryption is tried.
        if (text == null || !text.startsWith(MARKER)) {
            return false;
        }
        try {
            decrypt(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String decrypt(String text) {
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(MARKER.length())));
            byte[] iv = new byte[IV_LENGTH];
            // The first 12 bytes are the IV; fewer than 12 throws BufferUnderflowException, which
            // is wrapped below.
            data.get(iv);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
            // The rest of the wrapped array, from offset 12, is the ciphertext with its 16-byte
            // tag.
            return new String(cipher.doFinal(data.array(), IV_LENGTH, data.remaining()), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Could not decrypt the password", e);
        }
    }

    public String ensureEncrypted(String text) {
        // Marked text that fails to decrypt is encrypted again, marker and all. Null text reaches
        // encrypt and fails with NullPointerException.
        return isEncodedAndDecryptable(text) ? text : encrypt(text);
    }

    private String encrypt(String text) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each call, as GCM needs, so the same password encrypts to different
        // text each time.
        random.nextBytes(iv);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV then ciphertext plus tag: an 8-byte password gives 12+8+16=36
            // bytes, 48 Base64 characters after the marker.
            return MARKER + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, checked on decryption.
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
