/*
 * A red circular text badge that holds a count. updateBadge stores the count and shows the badge
 * only while the count is above zero. hideBadge hides it without clearing the stored count.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The count of unread messages, shown as a small red badge until it is hidden or the count drops
 * to zero.
 */
public class UnreadBadge extends TextView
{
	private int unreadCount;

	public UnreadBadge(Context context) {
		super(context);
		// Density converts the 18dp minimum size to pixels, e.g. 18 × 2.0 gives 36 px.
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.OVAL);
		background.setColor(Color.RED);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setGravity(Gravity.CENTER);
		setMinWidth(Math.round(18 * density));
		setMinHeight(Math.round(18 * density));
		// Starts hidden until updateBadge gets a positive count.
		setVisibility(View.GONE);
	}

	public void updateBadge(int count) {
		unreadCount = count;
		setText(String.valueOf(count));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public boolean hasUnreadMessages() {
		return unreadCount > 0;
	}

	public boolean isBadgeVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Only visibility changes, so hasUnreadMessages and getUnreadCount keep reporting the last
	 * count.
	 */
	public void hideBadge() {
		setVisibility(View.GONE);
	}
}
