/*
 * Unchecked failure of placeholder scanning. throwException builds one from the artifact id and
 * the cause's message and always throws it; a null message appears as "null".
 */
package com.torrotro.deployit.service.replacement;

public class PlaceholderScanningFailedException extends RuntimeException {
    public PlaceholderScanningFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void throwException(String artifactId, Throwable cause) {
        throw new PlaceholderScanningFailedException("Could not scan placeholders of artifact [" + artifactId + "]: " + cause.getMessage(), cause);
    }
}
