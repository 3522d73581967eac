/*
 * Lays out one label per selection string and lets the user fill each with a date and time in
 * turn. setSelections builds the labels and a calendars array of the same length, with only the
 * first label enabled and selected; the array and the child list share indexes through
 * selectedIndex. assignCalendar stores a calendar for the selected label and shows it as formatted
 * text. It then enables and selects the next label if that one has no calendar yet, and each
 * selection is reported to the OnSelectListener. onDraw outlines the selected label with an
 * open-bottomed tab joined to a line along the bottom edge, and skips this when there is only one
 * label.
 */
package com.gardafen.members.sdk.views.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.ui.ColorHelper;

import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SelectionHolder extends LinearLayout {
	private Path path;

	private OnSelectListener listener = null;

	private Paint paint;

	/**
	 * -1 means no label is selected yet; setSelections sets it to 0 through selectView.
	 */
	private int selectedIndex = -1;

	/**
	 * Parallel to the child labels: entry i holds the calendar chosen for label i, or null until
	 * assignCalendar fills it.
	 */
	private Calendar[] calendars;

	private float halfStroke;

	/**
	 * Both formats use the default locale, and setTimezone changes the zone only for labels
	 * formatted afterwards.
	 */
	private DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

	public SelectionHolder(Context context, AttributeSet attrs) {
		super(context, attrs);

		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		init();
	}

	private void init() {
		setWillNotDraw(false);
		paint.setColor(ColorHelper.getPrimaryColor(getContext()));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getResources().getDimensionPixelSize(ColorRes2.selectionStrokeWidth));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(ColorRes2.selectionCornerRadius)));

		// Paths are drawn half a stroke in from the edges so the full stroke width stays inside
		// the view.
		halfStroke = paint.getStrokeWidth() / 2;
	}

	private void selectView(View view) {
		// The previously selected label gets the plain selection background back and becomes
		// focusable again, while the new one is made unfocusable.
		view.setFocusable(false);

		if (selectedIndex >= 0) {
			View curView = getChildAt(selectedIndex);
			curView.setBackgroundResource(DrawableIds.selectionBackground);
			curView.setFocusable(true);
		}

		selectedIndex = indexOfChild(view);

		// Notify the listener before redrawing.
		if (listener != null) {
			listener.onSelect(view, calendars[selectedIndex]);
		}

		invalidate();
	}

	private void applyBorder(View view, int color) {
		// The selection border is expected to be a DrawableContainer whose children are
		// GradientDrawables. Each child's stroke is recolored to the given color at the configured
		// stroke width before the drawable becomes the view's background.
		Drawable drawable = ContextCompat.getDrawable(getContext(), DrawableIds.selectionBorder);

		if (drawable != null) {
			DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) drawable.getConstantState();

			int size = getResources().getDimensionPixelSize(ColorRes2.selectionStrokeWidth);

			for (int i = 0; i < state.getChildCount(); ++i) {
				GradientDrawable bg = (GradientDrawable) state.getChild(i);
				bg.setStroke(size, color);
			}

			view.setBackground(drawable);
		}
	}

	public void assignCalendar(Calendar cal) {
		// Assign
		calendars[selectedIndex] = cal;

		// Update label
		FormTextLabelTextView label = (FormTextLabelTextView) getChildAt(selectedIndex);
		label.setText(
				dateFormat.format(cal.getTime()) +
						"\n" +
						timeFormat.format(cal.getTime())
		);

		// A single label has no next label to move to, so once assigned it gets a primary-colored
		// border instead.
		if (calendars.length == 1) {
			applyBorder(label, ColorHelper.getPrimaryColor(getContext()));
		}
		// Select next view, if any
		else if (selectedIndex < calendars.length - 1 && calendars[selectedIndex + 1] == null) {
			// The next label is unlocked only if it exists and its calendar is still null, so
			// reassigning an earlier label does not skip forward over a filled one.
			FormTextLabelTextView next = (FormTextLabelTextView) getChildAt(selectedIndex + 1);

			next.setTextColor(Color.BLACK);
			next.setEnabled(true);

			selectView(next);
		}
	}

	public Calendar[] getCalendars() {
		return calendars;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// no need to draw a line/rect around a single calendar button
		if ((calendars.length == 1)) {
			return;
		}

		View selectedView = getChildAt(selectedIndex);

		float start = selectedView.getX();
		float width = selectedView.getWidth();

		// Draw line with cutout at top for selected holder
		path.reset();
		// With height 100, a 4 px stroke (halfStroke 2) and the selected label at x 120 with width
		// 80, the path runs from (2,98) to (120,98), up to (120,2), across to (200,2), down to
		// (200,98), then along the bottom to the view's width.
		path.moveTo(halfStroke, getHeight() - halfStroke);

		// For the first label the rise starts at the bottom-left corner, and for the last label
		// the line stops at its right edge, so no bottom line extends past either end.
		if (selectedIndex != 0) {
			path.lineTo(start, getHeight() - halfStroke);
		}

		// The relative move of -(height - halfStroke) + halfStroke takes the pen from y = height -
		// halfStroke to exactly y = halfStroke.
		path.rLineTo(0, -(getHeight() - halfStroke) + halfStroke);
		path.rLineTo(width, 0);
		path.rLineTo(0, getHeight() - halfStroke - halfStroke);

		if (selectedIndex != (calendars.length - 1)) {
			path.lineTo(getWidth(), getHeight() - halfStroke);
		}

		canvas.drawPath(path, paint);
	}

	public void setOnSelectListener(OnSelectListener l) {
		listener = l;
	}

	public void setSelections(String[] selections) {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		int length = selections.length;

		for (int i = 0; i < length; ++i) {
			// The label is inflated without attaching it, so the single-label case can replace its
			// layout params before addView.
			FormTextLabelTextView v = (FormTextLabelTextView) inflater.inflate(LayoutIds.selectionLabel, this, false);

			// A lone label wraps its content, is centered in the holder and is disabled.
			if (length == 1) {
				v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				setGravity(Gravity.CENTER);
				v.setEnabled(false);
			}

			v.setText(selections[i]);
			v.setOnClickListener(view -> selectView(view));

			// Labels after the first start greyed and disabled, and assignCalendar enables them
			// one at a time.
			if (i > 0) {
				v.setTextColor(
						ContextCompat.getColor(getContext(), ColorRes.disabledText));

				v.setEnabled(false);
			}

			addView(v);
		}

		// The array is created after the labels exist and before selectView, which indexes into it
		// when notifying the listener.
		calendars = new Calendar[length];
		selectView(getChildAt(0));
	}

	public void setTimezone(TimeZone timezone) {
		dateFormat.setTimeZone(timezone);
		timeFormat.setTimeZone(timezone);
	}

	interface OnSelectListener {
		void onSelect(View v, Calendar calendar);
	}
}
