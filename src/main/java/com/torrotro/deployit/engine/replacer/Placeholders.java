/*
 * Collects the {{name}} placeholders of an artifact's content into its placeholders property.
 * shouldScanPlaceholders tells whether the artifact asks for it. scanPlaceholders reads either the
 * single file or every entry of a folder's zip archive as UTF-8 text, passes each text to the
 * scanner and merges the names.
 */
package com.torrotro.deployit.engine.replacer;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Placeholders {
    private Placeholders() {
    }

    public static boolean shouldScanPlaceholders(SourceArtifact artifact) {
        // Boolean.TRUE.equals makes a null or non-Boolean value count as false.
        return Boolean.TRUE.equals(artifact.getProperty(SourceArtifact.SCAN_PLACEHOLDERS));
    }

    /**
     * Scans the text of the artifact's file, or of each entry of a folder's archive, and stores
     * the sorted placeholder names in the artifact's placeholders property.
     */
    public static void scanPlaceholders(SourceArtifact artifact, MustachePlaceholderScanner scanner) {
        // The TreeSet merges duplicates across entries and sorts: entries with "{{b}}{{a}}" and
        // "{{a}}" give [a, b].
        SortedSet<String> placeholders = new TreeSet<>();
        // The artifact's file must be set; a null file fails here.
        try (InputStream in = artifact.getFile().getInputStream()) {
            if (artifact instanceof FolderArtifact) {
                ZipInputStream zip = new ZipInputStream(in);
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // readText stops where the current entry ends, so each call yields one entry's
                    // text. A scanner IllegalArgumentException is not caught and propagates.
                    placeholders.addAll(scanner.scan(readText(zip)));
                }
            } else {
                placeholders.addAll(scanner.scan(readText(in)));
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Could not read the file of artifact " + artifact.getId(), e);
        }
        // Set only after every text was scanned, so a failure leaves the previous value in place.
        artifact.setProperty(SourceArtifact.PLACEHOLDERS, placeholders);
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OverthereUtils.write(in, bytes);
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
