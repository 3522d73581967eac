/*
 * A square image button that shows an add-photo icon until setImageBitmap supplies a picture,
 * which it then crops to fill. Touch and focus changes both go through applyState. With no image,
 * applyState swaps the background between the given colour and a darker shade. With an image, it
 * tints the picture with translucent white. hasImage, set by setImageBitmap and cleared by reset,
 * picks between the two looks.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.DrawableIds;
import app.ui.ColorHelper;

import com.gardafen.members.sdk.SdkCore;

/**
 * A view for adding and previewing images to use in photo uploads.
 */
public final class AddPhotoButton extends ImageView
{
	boolean hasImage;
	
	int normalColor;
	int pressedColor;
	
	/**
	 * Implements a basic photo upload button.
	 * 
	 * @param context The view context.
	 * @param horizontalMargin Whether a right margin is added.
	 * @param color The background color.
	 */
	public AddPhotoButton( Context context, boolean horizontalMargin, int color )
	{
		super( context );
		
		// Only a starting height in pixels; onMeasure later replaces the height with the measured
		// width.
		int height = 200;
		
		// Zero width with weight 1 lets several buttons in one horizontal LinearLayout split the
		// row equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, height );
		params.weight = 1;
		
		if ( horizontalMargin )
		{
			float scale = getResources().getDisplayMetrics().density;
			
			// The 20 is in dp, so at density 2.0 the right margin becomes 40 pixels.
			params.rightMargin = Math.round( 20 * scale );
		}
		
		setLayoutParams( params );
		
		normalColor = color;
		pressedColor = ColorHelper.getDarkerShade( color );
		
		setBackgroundColor( color );
		
		reset();
		
		setContentDescription( SdkCore.sessionListener.getLocalizedString( "Add Photo Button." ) + " " + SdkCore.sessionListener.getLocalizedString( "Double tap to activate." ) );

		if ( Build.VERSION.SDK_INT >= 26 )
		{
			// On API 26 and up the platform focus highlight is turned off, so the colours set by
			// applyState are the focus cue.
			setDefaultFocusHighlightEnabled( false );
		}
	}
	
	private void applyState( boolean focused )
	{
		if ( hasImage )
		{
			if ( focused )
			{
				// White at alpha 0x50 lightens the photo while it is focused or pressed; the 0x00
				// filter below removes that tint.
				setColorFilter( 0x50FFFFFF );
			}
			else
			{
				setColorFilter( 0x00FFFFFF );
			}
		}
		else
		{
			if ( focused )
			{
				setBackgroundColor( pressedColor );
			}
			else
			{
				setBackgroundColor( normalColor );
			}
		}
	}

	public boolean hasImage()
	{
		return hasImage;
	}

	public void reset()
	{
		setImageResource( DrawableIds.addPhotoIcon );
		
		setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		
		hasImage = false;
		setContentDescription( SdkCore.sessionListener.getLocalizedString( "Add Photo Button." ) + " " + SdkCore.sessionListener.getLocalizedString( "Double tap to activate." ) );
	}
	
	@Override
	protected void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect )
	{
		applyState( gainFocus );
		
		super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		
		// Forces a square: a view measured 300 pixels wide becomes 300 by 300 whatever height was
		// requested.
		setMeasuredDimension( getMeasuredWidth(), getMeasuredWidth() );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// DOWN and MOVE count as pressed, while UP or CANCEL fall back to the focus state; super
		// still runs, so normal click handling happens.
		boolean pressedState = (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE);
		
		applyState( (isFocused() || pressedState) );
		
		return super.onTouchEvent( event );
	}
	
	/**
	 * Sets a preview image for the view.
	 * 
	 * @param imageBitmap The image to assign.
	 */
	@Override
	public void setImageBitmap( Bitmap imageBitmap )
	{
		setScaleType( ImageView.ScaleType.CENTER_CROP );
		
		super.setImageBitmap( imageBitmap );
		
		hasImage = true;
		
		setContentDescription( SdkCore.sessionListener.getLocalizedString( "Add Photo Button, populated." ) + " " + SdkCore.sessionListener.getLocalizedString( "Double tap to edit." ) );
	}
}
