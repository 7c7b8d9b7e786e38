package com.torrotro.deployit.server.api.upgrade;

/**
 * Sets up the repository for a component the first time it runs. Plugins implement it.
 */
public interface RepositoryInitialization {
    String getComponent();

    void doInitialize();
}
