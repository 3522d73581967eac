package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import app.ui.FontStyles;

import app.ui.ColorHelper;

/**
 * A circular drawable that supports both a normal and pressed state.
 */
public final class CircleTextDrawable extends StateListDrawable
{
	public int color = Color.BLACK;
	
	//Drawables, paints and float values
	private Paint strokePaint;
	private boolean strokeEnabled = true;
	private Paint fillPaint;
	private Paint textPaint;
	private String text;
	private Rect textBounds;
	private float textWidth;
	private float density;
	
	/**
	 * Shortcut to get a drawable without text, with or without its ring stroke.
	 * 
	 * @param color The ring color.
	 * @param drawStroke Whether the ring stroke is drawn.
	 */
	public CircleTextDrawable( Context context, int color, boolean drawStroke )
	{
		// A null text means no text is drawn. The stroke flag is set after delegating, because the
		// other constructor leaves it true.
		this( context, color, null );
		
		strokeEnabled = drawStroke;
	}
	
	/**
	 * Sets up a stroke state-list drawable with an optional text value.
	 * 
	 * @param color The ring and text color.
	 * @param text The text to draw, or null.
	 */
	public CircleTextDrawable( Context context, int color, String text )
	{
		super();
		
		fillPaint = new Paint();
		initFillPaint();

		textPaint = new Paint();
		textBounds = new Rect();
		
		// Sets up a zero-color color drawable for the pressed state.
		ColorDrawable emptyColorDrawable = new ColorDrawable( Color.TRANSPARENT );

		// Registering a pressed state lets the pressed flag appear in getState(). The transparent
		// child means the pressed look comes only from draw().
		addState( new int[] { android.R.attr.state_pressed }, emptyColorDrawable );
		
		density = context.getResources().getDisplayMetrics().density;
		
		this.color = color;
		
		textPaint.setColor( color );
		textPaint.setAntiAlias( true );
		textPaint.setTypeface( FontStyles.lightFont().getTypeface() );
		
		this.text = text;
	}

	/**
	 * Checks if the ring is in a pressed state.
	 * 
	 * @return Returns true if the button is pressed.
	 */
	private boolean isPressed()
	{
		boolean result = false;
		
		int[] states = getState();
		int state = android.R.attr.state_pressed;		
		
		// Stops at the first match. An empty state array means not pressed.
		for ( int i = 0; i < getState().length; i++ )
		{
			if ( states[ i ] == state )
			{
				result = true;
				
				break;
			}
		}
		
		return result;
	}

	private void initStrokePaint()
	{
		strokePaint = new Paint();
		
		strokePaint.setAntiAlias( true );
		
		strokePaint.setStyle( Paint.Style.STROKE );
		
		// The ring is one dp wide, since density is the pixel count per dp.
		strokePaint.setStrokeWidth( density );
	}
	
	private void initFillPaint()
	{
		fillPaint.setAntiAlias( true );
	}
	
	/**
	 * Does nothing while text is null. Until it is called, textWidth is 0 and the bounds are
	 * empty, so text starts at the horizontal center.
	 */
	public void setTextSize(float value)
	{
		if (text != null)
		{
			textPaint.setTextSize(value);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			textWidth = textPaint.measureText(text);
			invalidateSelf();
		}
	}
	
	@Override
	public void draw( Canvas canvas )
	{
		// The stroke paint is created on the first draw, and only when the ring is enabled.
		if ( strokeEnabled && (strokePaint == null) )
		{
			initStrokePaint();
		}

		if ( fillPaint == null )
		{
			initFillPaint();
		}

		// Only the width sizes the circle, so the bounds are expected to be square.
		int size = getBounds().width();

		if ( isPressed() )
		{
			int glow = ColorHelper.blendColors( Color.WHITE, color, 0.3f );

			fillPaint.setColor( glow );

			// The radius is inset by half the stroke width so the ring stays inside the bounds. At
			// 96 px and density 2.0, the radius is 47.
			canvas.drawCircle( size / 2.0f, size / 2.0f, (size / 2.0f) - (density / 2.0f), fillPaint );
		}
		
		if (strokeEnabled)
		{
			strokePaint.setColor( color );
			
			canvas.drawCircle( size / 2.0f, size / 2.0f, (size / 2.0f) - (density / 2.0f), strokePaint );
		}
		
		if (text != null)
		{
			float desiredX = (size - textWidth) / 2.0f;
			// Centers the text bounds vertically: (size + height) / 2. At size 100 and text height
			// 20, the baseline is at 60.
			float desiredY = size - ((size - textBounds.height()) / 2.0f);
		    canvas.drawText(text, desiredX, desiredY, textPaint);
		}
	}
}
