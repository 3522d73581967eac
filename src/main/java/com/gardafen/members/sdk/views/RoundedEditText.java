/*
 * Draws an EditText inside a custom rounded outline in place of a background. The platform
 * background is made transparent, and onDraw paints a fill and a stroke round-rect before the
 * text. onMeasure fits the rectangle to the measured size and padding, and onScrollChanged
 * stretches its bottom edge as the content scrolls, never above the measured bottom. A back key
 * seen before the input method clears the host activity's keyboardVisible flag.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.res.ColorRes2;
import app.ui.ColorHelper;
import app.ui.FontStyles;
import app.ui2.ContextKt;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;

public class RoundedEditText extends EditText {

	private float strokeWidth;
	private float cornerRadius;

	private int lastWidth;
	private int lastHeight;

	private float minBottom;

	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();
	private RectF bounds = new RectF();
	private BaseActivity host;

	public RoundedEditText(BaseActivity host, String hint) {
		super(host);
		
		this.host = host;

		// setImportantForAutofill exists only from API 26, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= 26){
			this.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		}

		if (hint != null && !hint.isEmpty()) {
			setHint(hint);
		}

		// Set cursor color explicitly.
		ColorHelper.setCursorColor(this, "purple");

		setTextColor(Color.BLACK);

		setMaxLines(4);

		// Stroke width and corner radius scale with SdkCore.defaultFontSize; a value of 2 gives a
		// 2 px stroke and a 30 px radius.
		strokeWidth = Math.round(SdkCore.defaultFontSize * 1);

		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0xff979797);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint.setStyle(Paint.Style.FILL);
		// The fill is fully transparent until setBackgroundFillColor changes it, so by default
		// only the outline shows.
		fillPaint.setColor(0x00000000);

		cornerRadius = Math.round(SdkCore.defaultFontSize * 15);

		applyPadding();

		setBackgroundResource(android.R.color.transparent);

		applyFont();
	}

	private void applyPadding() {
		// Top and bottom share one value, and onMeasure later places the outline's top and bottom
		// at half of these paddings.
		int paddingV = ContextKt.getThemeColor(getContext(), ColorRes2.inputVerticalPadding);
		setPadding(
				Math.round(SdkCore.defaultFontSize * 12),
				paddingV,
				Math.round(SdkCore.defaultFontSize * 50),
				paddingV
		);
	}

	private void applyFont() {
		FontStyle.setFont(this, FontStyles.fieldTitleLabelFont());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw rectangle and fill
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
		// The fill is drawn first, then the stroke, then the text from super.onDraw, so each layer
		// sits above the one before.
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);

		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key code is checked, so both the down and the up event of a back press clear
		// the flag, and the event is still passed on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			host.keyboardVisible = false;
		}

		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Bounds are rebuilt only when the measured size changes, so a scroll-extended bottom is
		// not reset on every measure pass.
		if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
			lastWidth = getMeasuredWidth();
			lastHeight = getMeasuredHeight();

			// Left and right are inset by half the stroke so the stroke is not clipped at the
			// sides. With a 2 px stroke, 20 px top padding, a 100 px height and 20 px bottom
			// padding, the rectangle runs from top 9 to bottom 89, and from left 1 to the width
			// minus 1.
			float adj = strokeWidth / 2;

			bounds.top = getPaddingTop() / 2f - adj;

			bounds.left = adj;
			bounds.right = lastWidth - adj;
			bounds.bottom = lastHeight - getPaddingBottom() / 2f - adj;

			minBottom = bounds.bottom;
		}
	}

	@Override
	protected void onScrollChanged(final int horiz, final int vert, int oldHoriz, int oldVert) {
		super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

		// The bottom follows the vertical scroll delta, so scrolling from 0 to 30 moves it down 30
		// px; scrolling back is clamped at the bottom recorded in onMeasure.
		bounds.bottom += vert - oldVert;

		if (bounds.bottom < minBottom) {
			bounds.bottom = minBottom;
		}
	}

	public void setBackgroundFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setStrokePaintColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

}
