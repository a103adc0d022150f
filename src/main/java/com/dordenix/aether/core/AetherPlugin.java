package com.dordenix.aether.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that AetherSDK loads at start: a Service under its id, or a ServicePlugin under
 * the service named by svc.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AetherPlugin {
    String id();
    AetherPluginType type();
    String svc() default "";
}
