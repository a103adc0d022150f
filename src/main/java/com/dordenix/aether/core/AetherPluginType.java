/*
 * Kinds of class an AetherPlugin annotation marks for loading at start.
 */
package com.dordenix.aether.core;

public enum AetherPluginType {
    Service,
    ServicePlugin
}
