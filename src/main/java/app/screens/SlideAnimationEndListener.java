/*
 * Finishes a page slide: when the animation ends, the rows in the temporary container move into
 * contentLayout at the container's own position, in their original order, and the emptied
 * container is removed.
 */
package app.screens;

import android.animation.Animator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class SlideAnimationEndListener implements Animator.AnimatorListener
{
	final SlideInRowListener listener;

	SlideAnimationEndListener( SlideInRowListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		int index = listener.screen.contentLayout.indexOfChild( listener.layout) ;
		List<View> vs = new ArrayList();
		for (int j = 0; j < listener.layout.getChildCount() ; j ++)
			vs.add( listener.layout.getChildAt(j));
		// Children must leave the container before contentLayout can take them, as an Android view
		// has only one parent.
		listener.layout.removeAllViews();
		listener.screen.contentLayout.removeView( listener.layout);
		for (View v : vs)
		{
			listener.screen.contentLayout.addView( v, index);
			index ++;
		}
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationCancel( Animator animation)
	{
	}

	@Override
	public void onAnimationRepeat( Animator animation)
	{
	}
}
