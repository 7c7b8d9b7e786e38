/*
 * Stand-in for the OverthereUtils of the outside "overthere" remote-file library, which no
 * registry serves: only the stream copy this project calls.
 */
package com.torrotro.overthere.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OverthereUtils {
    private OverthereUtils() {
    }

    /**
     * Copies every byte of the input to the output; neither stream is closed.
     */
    public static void write(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read = from.read(buffer); read != -1; read = from.read(buffer)) {
            to.write(buffer, 0, read);
        }
    }
}
