package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The plugins on the classpath. A plugin registers by shipping a plugin-version.properties
 * resource with its name under "plugin" and its version under "version".
 */
public final class PluginVersions {
    private static final String PLUGIN_VERSION_RESOURCE = "plugin-version.properties";

    private PluginVersions() {
    }

    public static Set<String> getRegisteredPlugins() {
        return readPluginVersions().keySet();
    }

    /**
     * Returns null for a plugin that is not registered.
     */
    public static String getVersionFor(String plugin) {
        return readPluginVersions().get(plugin);
    }

    private static Map<String, String> readPluginVersions() {
        Map<String, String> versions = new TreeMap<>();
        try {
            for (URL resource : Collections.list(PluginVersions.class.getClassLoader().getResources(PLUGIN_VERSION_RESOURCE))) {
                Properties properties = new Properties();
                try (InputStream in = resource.openStream()) {
                    properties.load(in);
                }
                versions.put(properties.getProperty("plugin"), properties.getProperty("version"));
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Could not read " + PLUGIN_VERSION_RESOURCE, e);
        }
        return versions;
    }
}
