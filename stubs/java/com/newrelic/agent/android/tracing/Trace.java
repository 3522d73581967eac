// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): one traced unit of work, known by its UUID.
package com.newrelic.agent.android.tracing;

import java.util.UUID;

public class Trace {

    public final UUID myUUID = UUID.randomUUID();
    public final String displayName;

    Trace(String displayName) {
        this.displayName = displayName;
    }
}
