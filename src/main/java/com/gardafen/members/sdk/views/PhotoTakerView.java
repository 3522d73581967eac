/*
 * A vertical form widget holding a header label and one photo tile whose height is two thirds of
 * the screen width less the field's side padding. It keeps a list of its PhotoTakerItem tiles and
 * tracks the active one. Each tile sets itself as active through setActivePhotoTakerItem. The
 * widget exposes no field value.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.fieldfactory.FieldLayoutBuilder;

import app.ui.FieldWidget;

import com.gardafen.members.sdk.data.Field2;

import java.util.ArrayList;

public final class PhotoTakerView extends LinearLayout implements FieldWidget
{
	public static String typeName = "photoTaker";
	
	Field2 field;
	
	private FormLabelView header;
	private ArrayList<PhotoTakerItem> photoItems;
	private PhotoTakerItem activeItem;
	
	public PhotoTakerView(Activity activity, Field2 field)
	{
		super(activity);
		
		this.field = field;
		
		float scale = getResources().getDisplayMetrics().density;
		
		setOrientation(LinearLayout.VERTICAL);
		
		// The screen width in pixels, less twice field.padding.left scaled by density, times 2/3.
		// For example, 1080 pixels wide with padding 16 at density 3 gives (1080 − 96) × 2 / 3 =
		// 656.
		int itemSide = Math.round(((getResources().getDisplayMetrics().widthPixels - (2 * field.padding.left * scale)) * 2) / 3);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		setLayoutParams(params);
		
		header = new FormLabelView(activity, field);
		
		addView(header);
		
		photoItems = new ArrayList<PhotoTakerItem>();
		
		// The loop runs once, so exactly one tile is created.
		for ( int i = 0; i < 1; i++ )
		{
			activeItem = new PhotoTakerItem(activity, field, this);
			
			addView(activeItem);
			
			activeItem.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, itemSide ) );
			
			photoItems.add(activeItem);
		}
		
		field.view = this;
	}
	
	public static boolean attach(Activity activity, ViewGroup group, Field2 field, int index)
	{
		PhotoTakerView newControl = new PhotoTakerView(activity, field);
		
		// attach returns true after adding the view and applying the field margins.
		FieldLayoutBuilder.Companion.addFieldView( newControl, group, index );

		FieldLayoutBuilder.Companion.applyFieldMargins( activity, field );
		
		return true;
	}
	
	public PhotoTakerItem getActivePhotoTakerItem()
	{
		return activeItem;
	}
	
	@Override
	public Field2 getField()
	{
		return field;
	}

	@Override
	public Object getFieldValue()
	{
		return null;
	}
	
	@Override
	public void setFieldValue(Object value)
	{
		
	}
	
	@Override
	public void refreshLayout()
	{
		
	}

	@Override
	public void clearValue()
	{
		
	}

	@Override
	public int getBottomMargin()
	{
		return 0;
	}
	
	public void setActivePhotoTakerItem(PhotoTakerItem item)
	{
		this.activeItem = item;
	}

}
