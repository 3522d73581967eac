/*
 * Applies the animator's current offset as a vertical translation to at most the first three rows
 * of the sliding container; with five rows, rows 0 to 2 move and rows 3 and 4 do not.
 */
package app.screens;

import android.animation.ValueAnimator;

class SlideAnimationUpdater implements ValueAnimator.AnimatorUpdateListener
{
	final SlideInRowListener listener;

	SlideAnimationUpdater( SlideInRowListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animator)
	{
		int count = listener.layout.getChildCount();
		if (count < 3)
			count = listener.layout.getChildCount();
		else
			count = 3;
		for (int i = 0; i < count; i++)
		{
			listener.layout.getChildAt(i).setTranslationY((Float) animator.getAnimatedValue());
		}
	}
}
