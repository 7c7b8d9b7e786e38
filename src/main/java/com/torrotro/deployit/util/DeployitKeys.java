package com.torrotro.deployit.util;

public final class DeployitKeys {
    /**
     * The key text from which the encryption key for passwords in the configuration is derived.
     */
    public static final String DEFAULT_PASSWORD_ENCRYPTION_KEY = "deployit-configuration-passwords";

    private DeployitKeys() {
    }
}
