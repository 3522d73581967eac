package app.ui;

import android.view.MotionEvent;

import java.util.LinkedList;

public final class SwipeSample
{
  public float positionX;
  public long timestamp;

  /**
   * Only x is kept and y is ignored. The listener runs once per sample.
   */
  public SwipeSample(float x, float y, SampleListener listener)
  {
    positionX = x;
    timestamp = System.currentTimeMillis();
    listener.onSample();
  }

  /**
   * DOWN and MOVE append a sample, and any other action clears the list and returns null. The
   * result is x travel scaled by 5/dpi, not divided by time. Example: 200 px at dpi 2 gives 500. A
   * negative result means leftward.
   */
  public static Float computeVelocity(MotionEvent ev, LinkedList<SwipeSample> swipeTracker, SampleListener listener, float dpi)
  {
    /* We run a tracker list while the finger swipes to allow us to check the velocity of the gesture */

    int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_MOVE:
        swipeTracker.add(new SwipeSample(ev.getRawX(), ev.getY(), listener));
        break;

      case MotionEvent.ACTION_DOWN:
        swipeTracker.add(new SwipeSample(ev.getRawX(), ev.getY(), listener));
        break;

      default:
        swipeTracker.clear();
        break;
    }

    if (swipeTracker.size() < 2) // We need at least this many to calculate velocity
      return null;

    float startX = swipeTracker.peekFirst().positionX;
    float endX = swipeTracker.peekLast().positionX;
    boolean wasSwipingRight = endX > startX;
    boolean recentDirectionRight = endX > swipeTracker.get(swipeTracker.size() - 2).positionX;

    // If the user changes swipe direction we'll trash the buffer
    if (recentDirectionRight != wasSwipingRight)
    {
      swipeTracker.clear();
      return null;
    }

    return  ((endX - startX) / dpi) * 5;
  }

  /**
   * Drops samples older than 100 ms from the head and stops at the first recent one, so samples
   * must be appended in time order.
   */
  public static void removeStale(LinkedList<SwipeSample> swipeTracker)
  {
    int safetyGuard = 0;
    final int initialSize = swipeTracker.size();
    long idealTS = System.currentTimeMillis() - 100;
    while ((swipeTracker.peekFirst() != null) && (safetyGuard < initialSize) &&
      (swipeTracker.peekFirst().timestamp < idealTS))
    {
      swipeTracker.poll();
      ++safetyGuard;
    }
  }

  public static interface SampleListener
  {
    public void onSample();
  }
}
