/*
 * Checked failure from AetherSDK.getService for an id with no registered service.
 */
package com.dordenix.aether.core;

public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
