/* Stand-in for ironSource's logger tags: see IronSource. */
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag { API, CALLBACK }
}
