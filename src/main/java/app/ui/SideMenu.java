/*
 * Controls the slide-in navigation menu: drag follows the finger, open and close animate the
 * menu's translationX, and the no-argument close snaps it shut. Every path keeps the same state in
 * step: offset as the menu's translation, the background moved by the opposite amount, and scrim
 * and overlay alpha derived from offset. The open, dragging and animating flags decide where an
 * animation starts and whether a call is ignored. A running animation turns off
 * SdkCore.trackingEnabled until it ends. A MenuScreen listener set from outside receives refresh,
 * selection and close-button requests.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.res.ColorRes2;
import app.res.ViewIds;
import app.screens.MenuScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.MenuBackgroundView;
import com.gardafen.members.sdk.views.MenuButtonView;
import com.gardafen.members.sdk.views.ScreenScrollView;

public final class SideMenu
{
  private MainActivity activity;
  private Interpolator accelerator = new AccelerateInterpolator(2);
  public boolean blockTouches;
  private boolean open;
  private boolean dragging;
  private boolean animating;
  private ValueAnimator animator;
  /**
   * Pixels per dp, used to apply the dp-based easing curve to pixel drags.
   */
  private float density;
  /**
   * Last menu translationX in pixels written by drag or an animator; updateScrim derives both
   * alphas from it.
   */
  private float offset;

  private MenuScreen listener;
  public ViewGroup menuView;

  private MenuBackgroundView background;

  public ViewGroup scrimView;
  public ScreenScrollView scrollView;
  public ContentRelativeLayout contentLayout;

  public SideMenu(MainActivity activity, ViewGroup rootView)
  {
    this.activity = activity;

    density = activity.getResources().getDisplayMetrics().density;

    menuView = (ViewGroup)rootView.findViewById(ViewIds.sideMenu);
    menuView.setTranslationX(-activity.getResources().getDimensionPixelSize(ColorRes2.menuWidth));
    background = (MenuBackgroundView)rootView.findViewById(ViewIds.menuBackground);

    contentLayout = (ContentRelativeLayout)rootView.findViewById(ViewIds.contentLayout);
    contentLayout.attachTextureView(background, activity);

    scrimView = (ViewGroup)rootView.findViewById(ViewIds.menuScrim);
  }

  private float easeDistance(float distance)
  {
    double max = 30;
    // Rubber-band curve in dp whose output grows with distance but never reaches 30. Example: 0
    // gives 0, 30 gives (1 - 1/1.95) * 30, about 14.6, and very large drags approach 30.
    return (float)((1 - 1 / (distance * 0.95 / max + 1)) * max);
  }

  private FormTextLabelTextView findNewMessageIndicator(ViewGroup parent)
  {
    for (int i = 0; i < parent.getChildCount(); i++)
    {
      View child = parent.getChildAt(i);

      if (child instanceof MenuButtonView)
      {
        FormTextLabelTextView result = ((MenuButtonView)child).getNewMessageIndicator();
        if (result != null)
          return result;
      }
      else if (child instanceof ViewGroup)
        return findNewMessageIndicator(((ViewGroup)child));
    }

    return null;
  }

  private void updateScrim()
  {
    // Fraction of the menu width hidden beyond the open position. Example with width 300 px and
    // inset 60 px: fully open (offset -60) gives 0, and fully hidden (offset -300) gives 0.8.
    float scrimOffset = (-offset - activity.getResources().getDimensionPixelSize(ColorRes2.menuOpenInset)) /
      (float)activity.getResources().getDimensionPixelSize(ColorRes2.menuWidth);
    // Dragging past the open position makes the fraction negative, so it is floored at 0 to keep
    // both alphas at most 1.
    scrimOffset = scrimOffset < 0 ? 0 : scrimOffset;

    // AccelerateInterpolator(2) raises its input to the fourth power, so the scrim fades fast as
    // the menu closes: at 0.8 hidden it is 0.2^4 = 0.0016, while the overlay below is 0.2.
    float scrimOpacity = accelerator.getInterpolation(1 - scrimOffset);

    scrimView.setAlpha(scrimOpacity);
    activity.getMenuOverlay().setAlpha(1-scrimOffset);
  }

  public void drag(float offsetX)
  {
    if (!MainActivity.menuEnabled) return;

    int closeButtonWidth = activity.getResources().getDimensionPixelSize(ColorRes2.menuOpenInset);
    // offsetX is 0 at the fully open position; subtracting the inset turns it into a translation,
    // so offsetX 0 gives offset -inset.
    float xOffset = offsetX - closeButtonWidth;

    // Marks a drag in progress, so close() and open() start from the current offset instead of a
    // fixed one.
    dragging = true;

    menuView.setVisibility(View.VISIBLE);
    menuView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    activity.getMenuOverlay().setVisibility(View.VISIBLE);

    // Example with inset 60 px: offsetX 20 px overshoots the open position, so only the eased part
    // of those 20 px is applied, capped near 30 dp.
    if (xOffset > -closeButtonWidth) // We're between the edge and show offset
    {
      float easedDistance = this.density * easeDistance((xOffset + closeButtonWidth) / this.density);
      offset = -closeButtonWidth + easedDistance;
      menuView.setTranslationX(offset);
      background.setTranslationX(closeButtonWidth - easedDistance);
    }
    else if (-xOffset >= activity.getResources().getDimensionPixelSize(ColorRes2.menuWidth)) // Beyond the full menu width
    {
      offset = -activity.getResources().getDimensionPixelSize(ColorRes2.menuWidth);
      menuView.setTranslationX(offset);
      background.setTranslationX(-offset);
    }
    else // Somewhere in between
    {
      offset = xOffset;
      menuView.setTranslationX(offset);
      background.setTranslationX(-offset);
    }

    updateScrim();
  }

  public float getOffset()
  {
    return offset;
  }

  public FormTextLabelTextView getMessageIndicator()
  {
    // Searches only when the scrim's first child is the menu root; otherwise no indicator is
    // returned.
    if (scrimView.getChildCount() == 0 || scrimView.getChildAt(0).getId() != ViewIds.menuRoot)
      return null;

    return findNewMessageIndicator(scrimView);
  }

  public void navigateToScreen(String screenName)
  {
    if (listener == null) return;

    ViewGroup innerVGroup = (ViewGroup)scrimView.findViewById(ViewIds.menuButtonList);

    for (int i = 0; i < innerVGroup.getChildCount(); i++)
    {
      View child = innerVGroup.getChildAt(i);
      if (child instanceof MenuButtonView)
      {
        Field2 field = ((MenuButtonView)child).getField();
        // Picks the first menu button whose action opens a screen with this name; no match leaves
        // the selection unchanged.
        if (field != null && field.action != null && field.action.type.equals("screen") && field.action.value.equals(screenName))
        {
          listener.setActiveChild(child);
          break;
        }
      }
    }
  }

  public void close(final MainActivity.MenuCallback onComplete)
  {
    int width = activity.getResources().getDimensionPixelSize(ColorRes2.menuWidth);
    // Ignored while any open or close animation runs.
    if (animating)
      return;

    float currentOffset;

    // After a drag the animation continues from where the finger left the menu; otherwise it runs
    // only when the menu is open, starting from the open position.
    if (dragging)
      currentOffset = this.offset;
    else
    {
      if (!open)
        return;

      currentOffset = -activity.getResources().getDimensionPixelSize(ColorRes2.menuOpenInset);
    }

    dragging = false;

    // A still-running animator is cancelled so that two animators never write offset at once.
    if (animator != null && animator.isRunning())
    {
      animator.cancel();
      animator = null;
    }

    animator = ValueAnimator.ofFloat(currentOffset, -width);
    animator.setDuration(250);

    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animation)
      {
        offset = (float)animation.getAnimatedValue();
        updateScrim();
        menuView.setTranslationX(offset);
        background.setTranslationX(-offset);
      }
    });

    animator.start();

    animating = true;
    SdkCore.trackingEnabled = false;

    animator.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {

      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        // Hands the final state to the no-argument close so both closing paths end the same way,
        // then runs the caller's callback.
        close();

        if (onComplete != null)
          onComplete.run();
      }

      @Override
      public void onAnimationCancel(Animator animation)
      {

      }

      @Override
      public void onAnimationRepeat(Animator animation)
      {

      }
    });
  }

  public boolean isAnimating()
  {
    return animating;
  }

  public boolean isDragging()
  {
    return dragging;
  }

  public boolean isOpen()
  {
    return open;
  }

  public void refresh()
  {
    if (listener == null) return;
    listener.refreshScreen();
  }

  public void setListener(MenuScreen listener)
  {
    this.listener = listener;
  }

  public void setDragging(boolean value)
  {
    dragging = value;
  }
  /**
   * Snaps to fully hidden without animation and undoes what open's end handler set. Main
   * content becomes accessible and focusable again, the menu blocks focus, the overlay goes away
   * and scrolling resumes.
   */
  public void close()
  {
    animating = false;
    dragging = false;
    SdkCore.trackingEnabled = true;
    activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    open = false;

    int width = activity.getResources().getDimensionPixelSize(ColorRes2.menuWidth);
    menuView.setTranslationX(-width);
    background.setTranslationX(width);
    activity.getMenuOverlay().setAlpha(0);
    menuView.setVisibility(View.INVISIBLE);
    menuView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    activity.getMenuOverlay().setVisibility(View.GONE);
    // Runs whenever this is called, even if the menu was already hidden.
    activity.onMenuClosed();

    // scrollView is assigned from outside; when it is null there is nothing to resume.
    if (scrollView != null)
      scrollView.scrollSuspended = false;
  }

  public boolean open()
  {
    // Returns false whenever no animation was started, so callers can tell a refused open from a
    // started one.
    if (animating || !MainActivity.menuEnabled)
      return false;

    // Opens that do not follow a drag start from menuSlideStart, a different dimension from the
    // hidden width that close animates to.
    int width = activity.getResources().getDimensionPixelSize(ColorRes2.menuSlideStart);
    float currentOffset;

    if (dragging)
      currentOffset = this.offset;
    else
    {
      if (open)
        return false;

      currentOffset = -width;
    }

    dragging = false;

    // The menu is placed at the slide start until the animator's first frame moves it to
    // currentOffset.
    menuView.setTranslationX(-width);
    menuView.setVisibility(View.VISIBLE);
    menuView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    activity.getMenuOverlay().setVisibility(View.VISIBLE);
    activity.hideKeyboard();

    if (animator != null && animator.isRunning())
    {
      animator.cancel();
      animator = null;
    }

    animator = ValueAnimator.ofFloat(currentOffset, -activity.getResources().getDimensionPixelSize(ColorRes2.menuOpenInset));
    animator.setInterpolator(new DecelerateInterpolator());
    animator.setDuration(250);

    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animation)
      {
        offset = (float)animation.getAnimatedValue();
        updateScrim();
        menuView.setTranslationX(offset);
        background.setTranslationX(-offset);
      }
    });

    animator.start();

    // The end handler clears this and sets open, so open stays false for the whole 250 ms.
    animating = true;
    SdkCore.trackingEnabled = false;

    animator.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {

      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        animating = false;
        SdkCore.trackingEnabled = true;
        open = true;
        // While the menu is open, the main content is hidden from accessibility and cannot take
        // focus, leaving the menu as the only reachable content; close() reverses both.
        activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        activity.onMenuOpened();

        // Only while SdkCore.isReady is false, screen reader users get an announcement and the
        // close button revealed twice, the second time after 700 ms.
        if (!SdkCore.isReady && SdkCore.isScreenReaderEnabled())
        {
          SideMenu.this.menuView.announceForAccessibility("Menu Open");

          listener.revealCloseButton();

          activity.getHandler().postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              listener.revealCloseButton();
            }
          }, 700);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation)
      {

      }

      @Override
      public void onAnimationRepeat(Animator animation)
      {

      }
    });

    // A visible unread badge is hidden right away, without waiting for the animation to end.
    if (this.activity.unreadBadge != null && this.activity.unreadBadge.isBadgeVisible())
      this.activity.unreadBadge.hideBadge();

    return true;
  }
}
