package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.overthere.OverthereFile;

/**
 * An artifact with a file, or with the URI of a file to download. It declares the properties
 * enrichment uses; placeholders are scanned by default.
 */
public class SourceArtifact extends Artifact {
    public static final String CHECKSUM = "checksum";
    public static final String FILE_URI = "fileUri";
    public static final String SCAN_PLACEHOLDERS = "scanPlaceholders";
    public static final String PLACEHOLDERS = "placeholders";

    private OverthereFile file;

    public SourceArtifact(String id) {
        super(id, CHECKSUM, FILE_URI, SCAN_PLACEHOLDERS, PLACEHOLDERS);
        setProperty(SCAN_PLACEHOLDERS, true);
    }

    public OverthereFile getFile() {
        return file;
    }

    public void setFile(OverthereFile file) {
        this.file = file;
    }
}
