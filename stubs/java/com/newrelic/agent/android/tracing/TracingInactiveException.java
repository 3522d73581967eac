// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): thrown when no interaction is being traced.
package com.newrelic.agent.android.tracing;

public class TracingInactiveException extends Exception {
}
