// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): keeps the trace of the current interaction.
package com.newrelic.agent.android.tracing;

public class TraceMachine {

    private static ActivityTrace activityTrace;

    public static synchronized void startTracing(String name) {
        activityTrace = new ActivityTrace(new Trace(name));
    }

    public static synchronized void endTrace(String id) {
        if (activityTrace != null && activityTrace.getId().equals(id)) {
            activityTrace = null;
        }
    }

    public static synchronized ActivityTrace getActivityTrace() throws TracingInactiveException {
        if (activityTrace == null) {
            throw new TracingInactiveException();
        }
        return activityTrace;
    }
}
