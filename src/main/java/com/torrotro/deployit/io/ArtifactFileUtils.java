/*
 * Checks only whether a file object is set on the artifact; a fileUri property alone does not
 * count.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

public final class ArtifactFileUtils {
    private ArtifactFileUtils() {
    }

    public static boolean hasRealOrResolvedFile(SourceArtifact artifact) {
        return artifact.getFile() != null;
    }
}
