/*
 * Holds the base packages to scan. findApplicableInitializerTypes returns the concrete
 * RepositoryInitialization classes under them through UpgraderHelper.findConcreteClasses, and
 * doInitializations runs doInitialize on each given instance.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.util.List;
import java.util.Set;

/**
 * Finds the RepositoryInitializations under the given packages and runs them.
 */
public class InitializationStrategy {
    private final String[] basePackages;

    public InitializationStrategy(String... basePackages) {
        this.basePackages = basePackages;
    }

    public Set<Class<? extends RepositoryInitialization>> findApplicableInitializerTypes() {
        return UpgraderHelper.findConcreteClasses(RepositoryInitialization.class, basePackages);
    }

    public void doInitializations(List<RepositoryInitialization> initializations) {
        // Runs in list order; the first exception stops the rest.
        initializations.forEach(RepositoryInitialization::doInitialize);
    }
}
