package com.torrotro.deployit.io;

import com.torrotro.deployit.util.DevNull;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Exploder {
    private Exploder() {
    }

    /**
     * Feeds the name and the bytes of each entry of the archive, in order, into the digest, and
     * leaves the digest unfinished.
     */
    public static void calculateCheckSum(Supplier<InputStream> archive, MessageDigest digest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(archive.get())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                digest.update(entry.getName().getBytes(StandardCharsets.UTF_8));
                OverthereUtils.write(zip, new DigestOutputStream(new DevNull(), digest));
            }
        }
    }
}
