/*
 * Runs the push transition once the new screen's layout is ready. It restores the view hidden by
 * ViewLayoutWaiter, has the navigator set up its timing, animations and transition views for both
 * screens, and locks scrolling. It then drives a linear 0 to 100 animator, whose frames go to
 * ProgressUpdateListener and whose end goes to AnimationEndListener.
 */
package app.base;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

class PostLayoutRunnable implements Runnable
{
    final ViewLayoutWaiter waiter;
    final BaseScreen screen;

    PostLayoutRunnable(ViewLayoutWaiter _waiter, BaseScreen _screen)
    {
        this.waiter = _waiter;
        this.screen = _screen;
    }

    @Override
    public void run()
    {
        waiter.view.setAlpha(1);
        waiter.navigator.previousViews = screen.getTransitionViews();
        waiter.navigator.computeAnimationTiming();
        waiter.navigator.prepareExitAnimations(true);
        waiter.navigator.prepareEnterAnimations(true);
        waiter.navigator.collectTransitionViews(screen, waiter.targetScreen);
        // Both screens stop scrolling during the transition, and the outgoing screen is hidden
        // from accessibility along with its children.
        waiter.targetScreen.scrollView.disableScrolling();
        screen.scrollView.disableScrolling();
        screen.scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (waiter.targetScreen.overlayFrame != null)
        {
            waiter.targetScreen.overlayFrame.setVisibility(View.INVISIBLE);
        }
        // A linear 0 to 100 range makes each update a percentage of elapsed time; halfway through
        // a 300 ms transition, the value is 50.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(waiter.navigator.transitionDuration);
        animator.addUpdateListener(new ProgressUpdateListener(this));
        screen.prepareHide();
        // Stored values are filled into the target screen before the first animation frame.
        waiter.targetScreen.fillStoredValues();
        animator.start();
        animator.addListener(new AnimationEndListener(this));
    }
}
