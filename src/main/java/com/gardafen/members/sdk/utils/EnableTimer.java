/*
 * Holds a view back until a time given in JSON params, then either enables it or applies a colour
 * to it. The constructor reads the trigger type and colour, works out the seconds until the target
 * time, disables an ENABLE view when that time is still ahead and schedules the change. A
 * java.util.Timer waits, and the Handler posts the change back to the thread that created this
 * object. A time already past applies the colour at once for COLOR and leaves an ENABLE view as it
 * is.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.view.View;

import app.ui.ColorHelper;
import app.ui.TdLog;

import com.gardafen.members.sdk.views.CallToActionView;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class EnableTimer {
  private int color;
  private Handler handler = new Handler();
  private TriggerType triggerType = TriggerType.ENABLE;
  private View view;

  public EnableTimer(View view, JSONObject params) {
    this.view = view;

    String triggerTypeStr = params.optString("trigger_type");
    // Any trigger_type other than "color_change" keeps the ENABLE default.
    if (triggerTypeStr.equals("color_change")) {
      triggerType = TriggerType.COLOR;

      String colorStr = params.optString("color");
      color = ColorHelper.getNamedColor(view.getContext(), colorStr);
    }

    Integer secondsDiff = parseSecondsUntilEnable(params);
    // An unparsable or missing timestamp stops here, so the view is neither disabled nor
    // scheduled.
    if (secondsDiff == null) {
      return;
    }

    TdLog.logInfo(this, "secondsDiff: " + secondsDiff);

    if (secondsDiff > 0) {
      if (triggerType == TriggerType.ENABLE) {
        view.setEnabled(false);
      }

      scheduleEnable(secondsDiff);
    } else if (triggerType == TriggerType.COLOR) {
      applyColor();
    }
  }

  /**
   * Returns seconds from now to enable_timestamp, negative when it is past, or null on a parse
   * error. A target 90 seconds ahead gives 90.
   */
  private Integer parseSecondsUntilEnable(JSONObject params) {
    Integer secondsDiff = null;
    String enableTimestamp = params.optString("enable_timestamp");
    DateTime now = new DateTime(System.currentTimeMillis());

    try {
      DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
      DateTime enableDate = fmt.parseDateTime(enableTimestamp);
      secondsDiff = Seconds.secondsBetween(now, enableDate).getSeconds();
    } catch (Exception e) {
      String msg = e.getMessage();
      TdLog.logError(this, "error parsing input values: " + msg);
    }
    return secondsDiff;
  }

  /**
   * A CallToActionView gets the colour through setColor; other views get it as background colour.
   */
  private void applyColor() {
    if (view instanceof CallToActionView) {
      CallToActionView v = (CallToActionView) view;
      v.setColor(color);
    } else {
      view.setBackgroundColor(color);
    }
  }

  private void scheduleEnable(int secondsDiff) {
    // Delays over 3600 seconds get no timer.
    if (secondsDiff > 3600) {
      return;
    }

    TdLog.logInfo(this, "setting enable timer for " + secondsDiff + " seconds");

    Timer t = new Timer();
    TimerTask enableTask =
        new TimerTask() {
          private void onTimerFired() {
            if (triggerType == TriggerType.ENABLE) {
              view.setEnabled(true);
            } else if (triggerType == TriggerType.COLOR) {
              applyColor();
            }
          }

          @Override
          public void run() {
            // Timer tasks run on the timer's own thread, so the view change is posted to the
            // Handler's thread; cancel then ends this one-shot timer.
            handler.post(() -> onTimerFired());
            t.cancel();
          }
        };

    // Seconds convert to milliseconds, e.g. 90 becomes 90000.
    t.schedule(enableTask, secondsDiff * 1000);
  }

  enum TriggerType {
    COLOR,
    ENABLE
  }
}
