/*
 * A black text label styled with the field header font and horizontal margins, which accessibility
 * services see as a heading. refreshLayout reapplies the font and margins, reusing the
 * LayoutParams created during initialisation. The label carries no Field2 and no value.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.res.DimenIds;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;

/**
 * A widget for showing a simple text label.
 */
public final class TextLabelView extends TextView implements FieldWidget
{
	/**
	 * Kept so that applyMargins resets the margins on the same params object each time.
	 */
	private LinearLayout.LayoutParams labelParams;
	
	public TextLabelView(Context context)
	{
		super( context );
		
		initialize();
	}

	private void applyMargins()
	{
		int marginSize = getResources().getDimensionPixelSize( DimenIds.labelHorizontalMargin );
		
		labelParams.setMargins( marginSize, 0, marginSize, 0 );

		// The params are set again so that changed margins take effect.
		setLayoutParams( labelParams );
	}
	
	private void initialize()
	{
		setTextColor( Color.BLACK );
		
		applyFont();
		
		labelParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		applyMargins();

		ViewCompat.setAccessibilityDelegate(this,
			new AccessibilityDelegateCompat() {

				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info ) {
					super.onInitializeAccessibilityNodeInfo( host, info );
					
					// Marks the node as a heading, so screen readers can move to it as one.
					info.setHeading( true );
				}
			}
		);
	}
	
	private void applyFont()
	{
		FontStyle.setFont( this, FontStyles.fieldHeaderFont() );
	}
	
	@Override
	public void refreshLayout()
	{
		applyFont();
		
		applyMargins();
	}
	
	@Override
	public int getBottomMargin()
	{
		// Bottom spacing comes from the labelBottomMargin dimension, not from the layout params.
		return getResources().getDimensionPixelSize( DimenIds.labelBottomMargin );
	}

	@Override
	public void clearValue()
	{
		
	}

	@Override
	public Field2 getField()
	{
		return null;
	}

	@Override
	public String getFieldValue()
	{
		return null;
	}

	@Override
	public void setFieldValue(Object value)
	{
		
	}
	
}
