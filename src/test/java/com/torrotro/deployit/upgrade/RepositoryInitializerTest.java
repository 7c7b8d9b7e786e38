/*
 * Runs RepositoryInitializer over the initializations found in the testplugin package, with
 * versions kept in a temporary folder. Each test starts with TestPlugin.RUNS cleared and a fresh
 * version service. The tests show that the initializations run once in class-name order, record
 * version 0.0.0, and are skipped when the stored version cannot be read.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.upgrade.testplugin.TestPlugin;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.Assert.assertEquals;

public class RepositoryInitializerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RepositoryVersionService versions;
    private RepositoryInitializer initializer;

    @Before
    public void setUp() {
        // RUNS is static and shared with UpgraderTest, so it is cleared before each test to keep
        // earlier runs out of the assertions.
        TestPlugin.RUNS.clear();
        versions = new RepositoryVersionService(folder.getRoot());
        initializer = new RepositoryInitializer(new InitializationStrategy("com.torrotro.deployit.upgrade.testplugin"), versions);
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        initializer.setApplicationContext(context);
    }

    @Test
    public void initializesARegisteredPluginOnceInClassNameOrder() {
        initializer.initializeComponents();
        assertEquals(Arrays.asList("A", "B"), TestPlugin.RUNS);
        // After initializing, the component's stored version is 0.0.0, and the second call below
        // relies on that record to run nothing.
        assertEquals("0.0.0", versions.readVersionOfComponent("test-plugin").toString());

        initializer.initializeComponents();
        assertEquals(Arrays.asList("A", "B"), TestPlugin.RUNS);
    }

    @Test
    public void skipsAComponentWhoseVersionCannotBeRead() throws IOException {
        // A stored version of "2.x" cannot be read, and the component must then be skipped rather
        // than initialized.
        Files.write(new File(folder.getRoot(), "component-versions.properties").toPath(), "test-plugin=2.x\n".getBytes());
        initializer.initializeComponents();
        assertEquals(Arrays.asList(), TestPlugin.RUNS);
    }
}
