/*
 * Draws a vertical connector line on the content layout, from the center of the first
 * FormBulletView to the center of the last. bindScreen sets up the paint and records the two
 * markers. Each lifecycle hook installs a draw listener that sets the line's opacity: full when
 * shown, zero below maxMarkerOffset, and fading in between during updateProgress. onHide raises
 * maxMarkerOffset to the largest bullet start progress found in the bullets' transition tags.
 */
package app.screens;

import app.base.BaseScreen;
import app.base.ScreenNavigator;
import app.res.ColorRes2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormBulletView;

import java.util.HashMap;

import app.events.AppEvent;
import app.events.EventSource;

public final class TimelineScreen extends BaseScreen
{
	
	/**
	 * Starts at 0 and only grows in onHide. updateProgress treats progress on a 0 to 100 scale.
	 */
	private float maxMarkerOffset = 0f;
	private Paint linePaint = new Paint();
	private View firstMarker = null;
	private View lastMarker = null;
	/**
	 * Scratch rectangle reused for every global-visible-rect query.
	 */
	private Rect visibleRect = new Rect();
	
	private void drawConnector(Canvas canvas, float visibility)
	{
		// A factor of 0.5 gives Math.round(127.5f) = 128 for the alpha.
		linePaint.setAlpha(Math.round(visibility * 255f));
		
		// Compute bullet center position on scrollview
		float centerX = activity.getResources().getDimensionPixelSize(ColorRes2.colorAltB0) / 2f + activity.getResources().getDimensionPixelSize(ColorRes2.colorAltK0);
		
		// Marker centers are measured relative to the visible top of the content layout.
		contentLayout.getGlobalVisibleRect(visibleRect);
		float startY = visibleRect.top;
		
		// Compute top marker position on scrollview
		float topPos = 0;
		if (firstMarker != null)
		{
			firstMarker.getGlobalVisibleRect(visibleRect);
			topPos = visibleRect.centerY() - startY;
		}
		
		// Compute bottom marker position on scrollview
		float bottomPos = 0;
		if (lastMarker != null)
		{
			lastMarker.getGlobalVisibleRect(visibleRect);
			bottomPos = visibleRect.centerY() - startY;
		}
		
		// Sync positions with scrollview
		if (scrollView != null)
		{
			// Visible rects move as the content scrolls. Adding scrollY keeps the line in the
			// layout's own coordinates. A missing marker counts as position 0 plus the scroll.
			topPos += scrollView.getScrollY();
			bottomPos += scrollView.getScrollY();
		}
		
		// Draw connector
		canvas.drawLine(centerX, topPos, centerX, bottomPos, linePaint);
	}
	
	private void drawConnectorHidden(Canvas canvas)
	{
		drawConnector(canvas, 0f);
	}
	
	private void drawConnectorFading(final float visibility, Canvas canvas)
	{
		drawConnector(canvas, 1f - visibility);
	}
	
	private void drawConnectorVisible(Canvas canvas)
	{
		drawConnector(canvas, 1f);
	}
	
	@Override
	public void bindScreen(Screen screenData)
	{
		super.bindScreen(screenData);
		
		// Draw decoration
		contentLayout.setWillNotDraw(false);
		// The alpha byte is overwritten by setAlpha on every drawConnector call.
		linePaint.setColor(0xafbbc7);
		linePaint.setStyle(Paint.Style.STROKE);
		// A width of 2.5 density-independent units, converted to pixels.
		linePaint.setStrokeWidth(2.5f * activity.getResources().getDisplayMetrics().density);
		linePaint.setAntiAlias(true);
		// Runs after the base bind, once the content layout's children exist.
		collectBullets();
	}
	
	public void collectBullets()
	{
		for (int i = 0; i < contentLayout.getChildCount(); i++)
		{
			View bullet = contentLayout.getChildAt(i);
			if (bullet instanceof FormBulletView)
			{
				// firstMarker keeps the first bullet found, and lastMarker ends on the last one.
				// With a single bullet both are the same, so the line has zero length.
				if (firstMarker == null)
					firstMarker = bullet;
				lastMarker = bullet;
			}
		}
	}
	
	@Override
	public void updateProgress(float visibility)
	{
		// Below the recorded offset the line is drawn fully transparent.
		if (visibility < maxMarkerOffset)
		{
			((DrawableLinearLayout) contentLayout).drawListener = (Canvas canvas) -> drawConnectorHidden(canvas);
		}
		else
		{
			// With maxMarkerOffset 20 and visibility 60, draw is 40 / 80 = 0.5, so the alpha
			// factor is 1 - 0.5. At 20 the line is invisible; at 100 it is fully opaque.
			float draw = (100f - visibility) / (100f - maxMarkerOffset);
			((DrawableLinearLayout) contentLayout).drawListener = (Canvas canvas2) -> drawConnectorFading(draw, canvas2);
		}
		
		// Redraw contents
		contentLayout.invalidate();
	}
	
	@Override
	public void onShown()
	{
		((DrawableLinearLayout) contentLayout).drawListener = (Canvas canvas) -> drawConnectorVisible(canvas);
		// Forces a redraw so the new listener takes effect at once.
		contentLayout.invalidate();
	}
	
	@Override
	public void onHide()
	{
		// Check visibility of bullets
		for (int i = 0; i < contentLayout.getChildCount(); i++)
		{
			View bullet = contentLayout.getChildAt(i);
			if (bullet instanceof FormBulletView)
			{
				Object tag = bullet.getTag();
				if (tag instanceof ScreenNavigator.TransitionTag)
				{
					// Only bullets carrying a TransitionTag count, and the largest startProgress
					// becomes the new offset.
					float bulletVisibility = ((ScreenNavigator.TransitionTag) tag).startProgress;
					if (bulletVisibility > maxMarkerOffset)
						maxMarkerOffset = bulletVisibility;
				}
			}
		}
	}
}
