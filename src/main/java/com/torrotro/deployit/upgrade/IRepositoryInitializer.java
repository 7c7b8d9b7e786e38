/*
 * Contract for running first-time repository setup of components.
 */
package com.torrotro.deployit.upgrade;

public interface IRepositoryInitializer {
    void initializeComponents();
}
