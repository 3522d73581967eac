/*
 * Feeds each animator frame's value, from 0 to 100, into the navigator as transitionProgress, then
 * has it redraw the push progress and blend colors between the outgoing and target screens.
 */
package app.base;

import android.animation.ValueAnimator;

class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final PostLayoutRunnable postLayout;

    ProgressUpdateListener(PostLayoutRunnable _postLayoutRunnable)
    {
        this.postLayout = _postLayoutRunnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        postLayout.waiter.navigator.transitionProgress = (Float) animation.getAnimatedValue();
        postLayout.waiter.navigator.updatePushProgress();
        postLayout.waiter.navigator.updateTransitionColors(postLayout.screen, postLayout.waiter.targetScreen);
    }
}
