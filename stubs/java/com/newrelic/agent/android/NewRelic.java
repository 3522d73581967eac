// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): starts the agent and names interactions, each traced by TraceMachine.
package com.newrelic.agent.android;

import android.content.Context;

import com.newrelic.agent.android.tracing.TraceMachine;
import com.newrelic.agent.android.tracing.TracingInactiveException;

import java.util.EnumSet;
import java.util.Set;

public final class NewRelic {

    private static final Set<FeatureFlag> features = EnumSet.noneOf(FeatureFlag.class);
    private static boolean started;

    private final String applicationToken;
    private boolean crashReportingEnabled;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public NewRelic withCrashReportingEnabled(boolean enabled) {
        crashReportingEnabled = enabled;
        return this;
    }

    /**
     * Only records the crash-reporting choice and a started flag; the real agent also begins
     * collecting app data and sending it to New Relic.
     */
    public void start(Context context) {
        if (applicationToken == null || applicationToken.isEmpty()) {
            return;
        }
        synchronized (NewRelic.class) {
            if (crashReportingEnabled) {
                features.add(FeatureFlag.CrashReporting);
            } else {
                features.remove(FeatureFlag.CrashReporting);
            }
            started = true;
        }
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    public static synchronized void enableFeature(FeatureFlag featureFlag) {
        features.add(featureFlag);
    }

    public static String startInteraction(String actionName) {
        TraceMachine.startTracing(actionName);
        try {
            return TraceMachine.getActivityTrace().getId();
        } catch (TracingInactiveException e) {
            return null;
        }
    }

    public static void endInteraction(String id) {
        TraceMachine.endTrace(id);
    }
}
