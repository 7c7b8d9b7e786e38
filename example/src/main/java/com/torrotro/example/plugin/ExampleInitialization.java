/*
 * Repository initialization for the component "example"; doInitialize only prints, and
 * InitializationStrategy finds this class by scanning the plugin package.
 */
package com.torrotro.example.plugin;

import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;

public class ExampleInitialization implements RepositoryInitialization {
    @Override
    public String getComponent() {
        return "example";
    }

    @Override
    public void doInitialize() {
        System.out.println("ExampleInitialization: setting up the repository for the example plugin");
    }
}
