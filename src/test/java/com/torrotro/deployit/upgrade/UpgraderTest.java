/*
 * Drives Upgrader against the testplugin upgrades and against RecordingUpgrade instances. The
 * version service is subclassed to log each stored version into stored, and read() is overridden
 * to answer from a queue while counting questions. Versions are first set through store(), which
 * clears the log so that only the upgrader's writes remain. The tests cover fresh components,
 * confirmed, forced and rejected upgrades, several components sharing one question, and versions
 * that cannot be read.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.testplugin.TestPlugin;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class UpgraderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds "component=version" entries in the order the upgrader stored them.
     */
    private final List<String> stored = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();
    private int questions;
    private RepositoryVersionService versions;

    @Before
    public void setUp() {
        TestPlugin.RUNS.clear();
        // Logs each version and then delegates, so the version is still written and later reads
        // see it.
        versions = new RepositoryVersionService(folder.getRoot()) {
            @Override
            public void storeVersionOfComponent(Version version) {
                stored.add(version.getComponent() + "=" + version);
                super.storeVersionOfComponent(version);
            }
        };
    }

    private Upgrader upgrader(boolean forceUpgrades) {
        Upgrader upgrader = new Upgrader(new UpgradeStrategy("com.torrotro.deployit.upgrade.testplugin"), forceUpgrades, versions) {
            @Override
            protected String read() {
                questions++;
                return answers.isEmpty() ? null : answers.remove(0);
            }
        };
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        upgrader.setApplicationContext(context);
        return upgrader;
    }

    /**
     * Seeds a version and clears the log, so stored afterwards holds only what the upgrader wrote.
     */
    private void store(String component, String version) {
        versions.storeVersionOfComponent(Version.valueOf(component, version));
        stored.clear();
    }

    @Test
    public void freshComponentJumpsToNewestUpgradeWithoutRunningIt() {
        store("test-plugin", "0.0.0");
        // A component at 0.0.0 counts as fresh: it goes straight to 2.2.0, the newest of
        // Upgrade210 and Upgrade220, without running either and without asking.
        upgrader(false).autoUpgrade();
        assertEquals(Collections.emptyList(), TestPlugin.RUNS);
        assertEquals(Arrays.asList("test-plugin=2.2.0"), stored);
        assertEquals(0, questions);
    }

    @Test
    public void freshComponentWithoutUpgradesTakesThePluginVersion() {
        store("test-plugin", "0.0.0");
        Upgrader upgrader = upgrader(false);
        // A fresh component with no upgrades added takes the plugin version, 2.0.0.
        upgrader.addComponent("test-plugin");
        upgrader.applyUpgrades();
        assertEquals(Arrays.asList("test-plugin=2.0.0"), stored);
    }

    @Test
    public void confirmedUpgradesRunVersionByVersionAndStoreEachVersion() {
        // From 2.0.0 a single "yes" runs 2.1.0 and then 2.2.0 in version order, storing after each
        // one.
        store("test-plugin", "2.0.0");
        answers.add("yes");
        upgrader(false).autoUpgrade();
        assertEquals(Arrays.asList("2.1.0", "2.2.0"), TestPlugin.RUNS);
        assertEquals(Arrays.asList("test-plugin=2.1.0", "test-plugin=2.2.0"), stored);
    }

    @Test
    public void forcedUpgradesRunWithoutAsking() {
        store("test-plugin", "2.1.0");
        // Forced mode asks nothing, and only 2.2.0 runs because 2.1.0 is already stored.
        upgrader(true).autoUpgrade();
        assertEquals(Arrays.asList("2.2.0"), TestPlugin.RUNS);
        assertEquals(0, questions);
    }

    @Test
    public void operatorIsAskedOnceForSeveralComponents() {
        // Two components with pending upgrades still lead to just one question, and both new
        // versions are stored.
        store("a", "1.0.0");
        store("b", "1.0.0");
        answers.add("yes");
        Upgrader upgrader = upgrader(false);
        upgrader.addUpgrade(new RecordingUpgrade("a", "1.1.0"));
        upgrader.addUpgrade(new RecordingUpgrade("b", "1.1.0"));
        upgrader.applyUpgrades();
        assertEquals(1, questions);
        assertEquals(Arrays.asList("a=1.1.0", "b=1.1.0"), stored);
    }

    @Test
    public void rejectionOrEndOfInputShutsDownAndLeavesTheVersion() {
        List<ShutdownEvent> shutdowns = new ArrayList<>();
        // Subscribes to the shared event bus to count ShutdownEvents.
        EventBusHolder.register(new Object() {
            @Subscribe
            public void onShutdown(ShutdownEvent event) {
                shutdowns.add(event);
            }
        });
        store("test-plugin", "2.0.0");
        // The first attempt reads "no" and the second finds the queue empty; both must throw
        // UpgradeRejectedException and post one shutdown each.
        answers.add("no");
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                upgrader(false).autoUpgrade();
                fail("the upgrade was not rejected");
            } catch (UpgradeRejectedException expected) {
                assertEquals(attempt, shutdowns.size());
            }
        }
        assertEquals(Collections.emptyList(), TestPlugin.RUNS);
        // Neither rejection may run an upgrade or change the stored version.
        assertEquals("2.0.0", versions.readVersionOfComponent("test-plugin").toString());
    }

    @Test
    public void skipsAComponentWhoseVersionCannotBeRead() throws IOException {
        // A version that cannot be read makes even a forced upgrade skip the component, so nothing
        // runs or is stored.
        Files.write(new File(folder.getRoot(), "component-versions.properties").toPath(), "test-plugin=2.x\n".getBytes());
        upgrader(true).autoUpgrade();
        assertEquals(Collections.emptyList(), TestPlugin.RUNS);
        assertEquals(Collections.emptyList(), stored);
    }

    /**
     * An upgrade for any component and version that logs "component version" into RUNS when run.
     */
    private static class RecordingUpgrade implements Upgrade {
        private final Version version;

        RecordingUpgrade(String component, String version) {
            this.version = Version.valueOf(component, version);
        }

        public Version upgradeVersion() { return version; }
        public void doUpgrade() { TestPlugin.RUNS.add(version.getComponent() + " " + version); }
    }
}
