/*
 * Gives the upgrade tests the initializations and upgrades they find by scanning this package, all
 * for the component "test-plugin". B is declared before A and 2.2.0 before 2.1.0, so the order the
 * tests assert cannot come from declaration order. Each run appends its label to RUNS, which the
 * tests read and clear.
 */
package com.torrotro.deployit.upgrade.testplugin;

import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The initializations and upgrades of the plugin registered by the test plugin-version.properties;
 * each records its run.
 */
public class TestPlugin {
    /**
     * Static and mutable, so every test must clear it in its setUp.
     */
    public static final List<String> RUNS = new ArrayList<>();

    public static class BInitialization implements RepositoryInitialization {
        public String getComponent() { return "test-plugin"; }
        public void doInitialize() { RUNS.add("B"); }
    }

    public static class AInitialization implements RepositoryInitialization {
        public String getComponent() { return "test-plugin"; }
        public void doInitialize() { RUNS.add("A"); }
    }

    public static class Upgrade220 implements Upgrade {
        public Version upgradeVersion() { return Version.valueOf("test-plugin", "2.2.0"); }
        public void doUpgrade() { RUNS.add("2.2.0"); }
    }

    public static class Upgrade210 implements Upgrade {
        public Version upgradeVersion() { return Version.valueOf("test-plugin", "2.1.0"); }
        public void doUpgrade() { RUNS.add("2.1.0"); }
    }
}
