package com.torrotro.deployit.conversion;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of configuration text. Encoded text carries a marker, so decode leaves text
 * that was never encoded unchanged. Both methods pass null through.
 */
public final class StringCoder {
    private static final String MARKER = "{b64}";

    private StringCoder() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return MARKER + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(MARKER)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARKER.length())), StandardCharsets.UTF_8);
    }
}
