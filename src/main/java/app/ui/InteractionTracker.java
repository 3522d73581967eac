/*
 * Wraps New Relic interaction tracing so that one named interaction at a time is held in current,
 * started by beginInteraction and ended by a matching endInteraction. An interaction counts as
 * still live only while the active trace's root UUID equals the id New Relic returned when it
 * started.
 */
package app.ui;

import android.content.Context;

import app.config.ConfigStrings;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.tracing.TraceMachine;
import com.newrelic.agent.android.tracing.TracingInactiveException;

public class InteractionTracker
{
  private Interaction current;

  public static void init(Context context)
  {
    String newRelicApiKey = context.getString(ConfigStrings.newRelicToken);
    // An empty token disables monitoring, and the isStarted check keeps repeated init calls from
    // starting the agent twice.
    if (!newRelicApiKey.isEmpty() && !NewRelic.isStarted())
    {
      TdLog.logInfo(NewRelic.class, "initializing new relic");
      NewRelic.enableFeature(FeatureFlag.CrashReporting);
      NewRelic.withApplicationToken(newRelicApiKey).withCrashReportingEnabled(true).start(context);
    }
  }

  public void beginInteraction(String name)
  {
    if ((current != null) && matchesTrace(current))
    {
      // Instead of erroring out, we'll allow the action but ignore the current interaction in favor of the new interaction

      TdLog.logWarning(this, "Ending ongoing interaction '" + current.name + "' in favor of '" + name + "'");
    }

    // The earlier interaction is not ended here; it is simply replaced in current.
    String id = NewRelic.startInteraction(name);
    current = new Interaction(name, id);
  }

  public void endInteraction(String name)
  {
    if (current == null)
    {
      // Notify developers of misplaced calls to end interactions
      TdLog.logError(this, "Attempting to end an interaction that we haven't started yet: " + name);
      return;
    }
    else if (!hasActiveTrace())
    {
      TdLog.logError(this, "Attempting to end an interaction while no trace is active");
      return;
    }

    // A different name leaves current untouched, so the right end call can still close it later.
    if (current.name.equals(name))
    {
      // Only end the interaction if it belongs to the active trace
      if (matchesTrace(current))
      {
        NewRelic.endInteraction(current.traceId);
        current = null;
      }
      else
      {
        // The record is dropped without calling New Relic, since the active trace no longer
        // matches it.
        TdLog.logWarning(this, "Tracked interaction may have been ended prematurely: " + current.name);
        current = null;
      }
    }
    else
    {
      TdLog.logError(this, "Attempting to end an interaction that we haven't started: " + name);
    }
  }

  private boolean matchesTrace(Interaction theInteraction)
  {
    try
    {
      // Compares the root trace id with the id returned by startInteraction; an inactive tracer
      // counts as no match.
      return TraceMachine.getActivityTrace().rootTrace.myUUID.toString().equals(theInteraction.traceId);
    }
    catch (TracingInactiveException e)
    {
      return false;
    }
  }

  private class Interaction
  {
    final String name;
    final String traceId;

    Interaction(String name, String traceId)
    {
      this.name = name;
      this.traceId = traceId;
    }
  }

  private boolean hasActiveTrace()
  {
    try
    {
      return TraceMachine.getActivityTrace() != null;
    }
    catch (TracingInactiveException e)
    {
      return false;
    }
  }
}
