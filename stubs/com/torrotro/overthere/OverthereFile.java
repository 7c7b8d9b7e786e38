/*
 * Stand-in for the OverthereFile of the outside "overthere" remote-file library, which no
 * registry serves: a file on the local disk, with only the members this project calls.
 */
package com.torrotro.overthere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OverthereFile {
    private final File file;

    public OverthereFile(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
