/*
 * Null-tolerant text checks: isBlank also counts whitespace-only text as blank, while isNotEmpty
 * counts whitespace as content.
 */
package com.torrotro.deployit.booter.local.utils;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
