/*
 * On a layout pass of the page container, reveals it and runs a 150 ms decelerating slide from
 * dist above down to its place, updating rows through SlideAnimationUpdater each frame and
 * finishing through SlideAnimationEndListener.
 */
package app.screens;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkCore;

class SlideInRowListener implements View.OnLayoutChangeListener
{
	final ResultListScreen screen;
	final LinearLayout layout;

	SlideInRowListener( ResultListScreen screen, LinearLayout target)
	{
		this.screen = screen;
		this.layout = target;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
							   int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		layout.setVisibility( View.VISIBLE);
		// With defaultFontSize 2 the slide starts 350 px up.
		float dist = SdkCore.defaultFontSize * 175;
		ValueAnimator transAnim = ValueAnimator.ofFloat(-dist, 0);
		transAnim.setDuration(150);
		transAnim.setInterpolator(new DecelerateInterpolator());
		transAnim.start();
		transAnim.addUpdateListener(new SlideAnimationUpdater(this));
		transAnim.addListener(new SlideAnimationEndListener(this));
		// The listener stays attached while the container still has zero height, so a later layout
		// pass starts another slide.
		if (layout.getHeight() != 0)
			layout.removeOnLayoutChangeListener(this);
	}
}
