// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): the trace of one interaction, rooted in a Trace.
package com.newrelic.agent.android.tracing;

public class ActivityTrace {

    public final Trace rootTrace;

    ActivityTrace(Trace rootTrace) {
        this.rootTrace = rootTrace;
    }

    public String getId() {
        return rootTrace.myUUID.toString();
    }
}
