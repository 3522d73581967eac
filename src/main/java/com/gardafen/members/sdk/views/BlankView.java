/*
 * A View subclass that adds nothing to the plain View it extends.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

public final class BlankView extends View
{
	public BlankView( Context context )
	{
		super( context );
	}
}
