/*
 * Unchecked exception raised when the user declines to run repository upgrades.
 */
package com.torrotro.deployit.upgrade;

public class UpgradeRejectedException extends RuntimeException {
    public UpgradeRejectedException(String message) {
        super(message);
    }
}
