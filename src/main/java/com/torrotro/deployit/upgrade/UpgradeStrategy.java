/*
 * Holds the base packages to scan. findApplicableUpgradeTypes returns the concrete Upgrade classes
 * under them, and doUpgrades runs the given instances.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.util.List;
import java.util.Set;

/**
 * Finds the Upgrades under the given packages and runs them.
 */
public class UpgradeStrategy {
    private final String[] basePackages;

    public UpgradeStrategy(String... basePackages) {
        this.basePackages = basePackages;
    }

    public Set<Class<? extends Upgrade>> findApplicableUpgradeTypes() {
        return UpgraderHelper.findConcreteClasses(Upgrade.class, basePackages);
    }

    public void doUpgrades(List<Upgrade> upgrades) {
        // Does no sorting or filtering by version; runs the list in order and stops at the first
        // that throws.
        upgrades.forEach(Upgrade::doUpgrade);
    }
}
