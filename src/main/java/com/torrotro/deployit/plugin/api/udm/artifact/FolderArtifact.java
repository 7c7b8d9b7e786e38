package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * An artifact whose file is a zip archive of a folder.
 */
public class FolderArtifact extends SourceArtifact {
    public FolderArtifact(String id) {
        super(id);
    }
}
