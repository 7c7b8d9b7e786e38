/*
 * Tells custom password keys from server ones.
 */
package com.torrotro.deployit.util;

import java.util.Arrays;
import java.util.List;

public final class PasswordUtil {
    /**
     * The password keys that ServerConfiguration reads under their own fields.
     */
    private static final List<String> SERVER_PASSWORD_KEYS = Arrays.asList("admin.password", "keystore.password", "truststore.password", "repository.keystore.password");

    private PasswordUtil() {
    }

    public static boolean isCustomPassword(String key) {
        // The key must end in ".password" and not be one of the four listed keys: "smtp.password"
        // counts, "admin.password" and "password" do not. A null key fails with
        // NullPointerException.
        return key.endsWith(".password") && !SERVER_PASSWORD_KEYS.contains(key);
    }
}
