/*
 * Upgrade that brings the component "example" to 1.1.0; it only prints, and filterApplicable keeps
 * it while the given version is lower.
 */
package com.torrotro.example.plugin;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

public class ExampleUpgrade implements Upgrade {
    @Override
    public Version upgradeVersion() {
        return Version.valueOf("example", "1.1.0");
    }

    @Override
    public void doUpgrade() {
        System.out.println("ExampleUpgrade: upgrading the example plugin's data to 1.1.0");
    }
}
