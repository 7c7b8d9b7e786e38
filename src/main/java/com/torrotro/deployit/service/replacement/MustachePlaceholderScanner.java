/*
 * Scans the text left to right for "{{", takes what lies before the next "}}" as a name, trimmed,
 * and keeps each name once in first-seen order.
 */
package com.torrotro.deployit.service.replacement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the names of the {{name}} placeholders in a text.
 */
public class MustachePlaceholderScanner {
    private static final String OPEN = "{{";
    private static final String CLOSE = "}}";

    /**
     * @throws IllegalArgumentException when a {{ is never closed.
     */
    public Set<String> scan(String text) {
        Set<String> names = new LinkedHashSet<>();
        // Searching resumes after the closing braces, so "{{a{{b}}" gives the single name "a{{b".
        for (int open = text.indexOf(OPEN); open != -1; open = text.indexOf(OPEN, open)) {
            int close = text.indexOf(CLOSE, open + OPEN.length());
            if (close == -1) {
                throw new IllegalArgumentException("Placeholder opened at position " + open + " is never closed");
            }
            // "{{ a }}" gives "a", and "{{}}" gives an empty name.
            names.add(text.substring(open + OPEN.length(), close).trim());
            open = close + CLOSE.length();
        }
        return names;
    }
}
