/*
 * Moves the modal container by each frame's translation, and fades the scrim in with the
 * animation's elapsed fraction, from 0 to 1.
 */
package app.base;

import android.animation.ValueAnimator;

class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final SlideInLayoutListener slideIn;

    SlideUpdateListener(SlideInLayoutListener _s)
    {
        slideIn = _s;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        slideIn.navigator.modalContainer.setTranslationY((Float) animation.getAnimatedValue());
        slideIn.navigator.modalScrim.setAlpha(animation.getAnimatedFraction());
    }
}
