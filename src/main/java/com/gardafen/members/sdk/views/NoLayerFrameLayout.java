package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * A frame layout whose layer type cannot be changed.
 */
public final class NoLayerFrameLayout extends FrameLayout
{
	public NoLayerFrameLayout(Context context)
	{
		super(context);
	}

	/**
	 * Does not call super, so every requested layer type and paint are dropped.
	 */
	@Override
	public void setLayerType( int layerType, Paint paint)
	{

		// Layer type changes are ignored.

	}
}
