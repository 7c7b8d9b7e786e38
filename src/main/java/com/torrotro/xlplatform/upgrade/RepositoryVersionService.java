package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the version of each component in a properties file, component=version, in the repository
 * folder, so that the versions outlast the run.
 */
public class RepositoryVersionService {
    private final File versionsFile;

    public RepositoryVersionService(File repositoryFolder) {
        this.versionsFile = new File(repositoryFolder, "component-versions.properties");
    }

    /**
     * Returns null when no version is stored; throws when the stored text is no version.
     */
    public Version readVersionOfComponent(String component) {
        String version = readVersions().getProperty(component);
        return version == null ? null : Version.valueOf(component, version);
    }

    public synchronized void storeVersionOfComponent(Version version) {
        Properties versions = readVersions();
        versions.setProperty(version.getComponent(), version.toString());
        versionsFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(versionsFile)) {
            versions.store(out, "Versions of the components in this repository");
        } catch (IOException e) {
            throw new RuntimeIOException("Could not write " + versionsFile, e);
        }
    }

    private Properties readVersions() {
        Properties versions = new Properties();
        if (versionsFile.exists()) {
            try (InputStream in = new FileInputStream(versionsFile)) {
                versions.load(in);
            } catch (IOException e) {
                throw new RuntimeIOException("Could not read " + versionsFile, e);
            }
        }
        return versions;
    }
}
