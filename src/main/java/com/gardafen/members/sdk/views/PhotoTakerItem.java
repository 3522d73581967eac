/*
 * A single photo tile that stacks three children: an add-photo icon, a progress spinner and a
 * preview image. It shows exactly one of them according to its ItemState. It starts in the default
 * state, moves to loading on touch while canLoad is true, and moves to displaying once
 * setPreviewImage supplies a bitmap. It tells its parent PhotoTakerView that it is the active item
 * while it is being built, and again on touches while canLoad is true.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res.DimenIds;
import app.res.DrawableIds;
import app.ui.ColorHelper;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

public final class PhotoTakerItem extends RelativeLayout
{	
	ImageView defaultImage;
	TDProgressSpinner spinner;
	ImageView previewImage;
	
	PhotoTakerView photoTakerView;
	
	ItemState itemState;
	
	Object previewCard;
	
	boolean canLoad = false;
	
	public PhotoTakerItem(Activity activity, Field2 field, PhotoTakerView parentView)
	{
		super(activity);
		
		MainActivity activActivity = ((MainActivity)activity);
		
		this.photoTakerView = parentView;
		
		// Runs before any child exists, so the parent's activeItem already points at this item
		// while construction is still in progress.
		registerWithParent();
		
		int itemColor = ColorHelper.getNamedColor(activity, field.color);
		
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(mainLayoutParams);
		
		setBackgroundColor(itemColor);

		defaultImage = new ImageView(activity);
		RelativeLayout.LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		defaultLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		defaultImage.setImageDrawable(activity.getResources().getDrawable(DrawableIds.addPhotoIcon));
		defaultImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Children are added in the order icon, spinner, preview; all three are centred and only
		// one is visible at a time.
		addView(defaultImage, defaultLayoutParams);
		
		spinner = new TDProgressSpinner(activity);
		
		int spinnerDimen = activity.getResources().getDimensionPixelSize(DimenIds.spinnerSize);
		
		RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(spinnerDimen, spinnerDimen);
		spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The spinner starts hidden; setItemState at the end of the constructor sets the first
		// visible child.
		spinner.setVisibility(View.GONE);
		
		addView(spinner, spinnerLayoutParams);
		
		spinner.setColorScheme(field);
		
		previewImage = new ImageView(activity);
		RelativeLayout.LayoutParams previewLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		previewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		previewImage.setVisibility(View.GONE);
		
		addView(previewImage, previewLayout);
		
		setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
	}
	
	private void hideAll()
	{
		defaultImage.setVisibility(View.GONE);
		
		spinner.setVisibility(View.GONE);
		
		previewImage.setVisibility(View.GONE);
	}
	
	private void registerWithParent()
	{
		if (photoTakerView != null)
		{
			photoTakerView.setActivePhotoTakerItem(this);
		}
	}
	
	private void setItemState(ItemState state)
	{
		// Hiding every child first means only the one chosen below ends up visible.
		hideAll();
		
		if (state == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING)
		{
			spinner.setVisibility(View.VISIBLE);
			
			if (previewImage.getVisibility() == View.VISIBLE)
			{
				previewImage.setVisibility(View.GONE);
			}
		}
		else if (state == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT)
		{
			defaultImage.setVisibility(View.VISIBLE);
		}
		else
		{
			// The only remaining state, DISPLAYING_IMAGE, shows the preview.
			previewImage.setVisibility(View.VISIBLE);
		}
		
		itemState = state;
	}
	
	public PhotoTakerItem.ItemState getItemState()
	{
		return itemState;
	}

	public enum ItemState
	{
		FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
		FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
		FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
	}

	public Object getPreviewCard()
	{
		return previewCard;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		PhotoTakerItem.ItemState state = getItemState();
		
		if (canLoad)
		{
		
			registerWithParent();
			
			// Default and displaying both move to loading; a touch while already loading changes
			// nothing.
			switch (state)
			{
				case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
					setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
					break;
				case FORM_PHOTO_TAKER_ITEM_STATE_LOADING:
					break;
				case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
					setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
					
					break;
			}
		}
		
		// Returning false, even for ACTION_DOWN, means this view does not consume the gesture and
		// gets no further events from it.
		return false;
	}
	
	public void setPreviewImage(Bitmap image)
	{
		// The bitmap is set before the state switch, so the preview already holds the image when
		// it becomes visible.
		previewImage.setImageBitmap(image);
		
		setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
	}
}
