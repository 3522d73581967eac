// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): the agent features that can be switched on.
package com.newrelic.agent.android;

public enum FeatureFlag {
    CrashReporting
}
