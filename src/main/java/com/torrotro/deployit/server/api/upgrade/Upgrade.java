package com.torrotro.deployit.server.api.upgrade;

/**
 * A change to the repository that brings a component up to upgradeVersion. Plugins implement it.
 */
public interface Upgrade {
    Version upgradeVersion();

    void doUpgrade();
}
