/*
 * Finishes a push transition when its animator ends. It passes the outgoing screen, the waiter's
 * completion runnable and its saved values to the navigator's completePush, then hides the host's
 * loading indicator.
 */
package app.base;

import android.animation.Animator;

class AnimationEndListener implements Animator.AnimatorListener
{
    final PostLayoutRunnable postLayout;

    AnimationEndListener(PostLayoutRunnable _postLayout)
    {
        this.postLayout = _postLayout;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {

    }

    @Override
    public void onAnimationCancel(Animator animation)
    {

    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        postLayout.waiter.navigator.completePush(postLayout.screen,
                postLayout.waiter.onComplete, true, postLayout.waiter.savedValues);
        // The host callback is optional; when it is null, no loading indicator is hidden.
        if (postLayout.waiter.callback != null)
        {
            postLayout.waiter.callback.hideLoading();
        }
    }
}
