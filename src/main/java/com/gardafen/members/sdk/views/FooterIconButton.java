/*
 * A tappable footer row built from a Field2: an optional icon followed by an optional bold label,
 * laid out horizontally and treated as one focusable unit. The constructor links the field back to
 * this view, picks alignment from the field's option strings, and resolves the icon and colours.
 * create builds the row and hands it to FieldLayoutBuilder. When the field has a
 * clickActionListener, onTouchEvent drives the pressed look itself and fires the click on release,
 * which clickListener forwards to that listener.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import app.fieldfactory.FieldLayoutBuilder;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import accessibility.FormLabelAccessibility;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;

public final class FooterIconButton extends LinearLayout implements FieldWidget
{
	private FormTextLabelTextView label;
	private ImageView iconView;
	public static String typeName = "footerIconButton";
	private Context context;
	private int textColor = Color.BLACK;
	
	private Field2 field;
	
	public FooterIconButton(Context context, Field2 field)
	{
		super(context);
		
		this.context = context;
		this.field = field;
		field.view = this;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Only the first matching option applies, checked in the order centre, right, left; with
		// none, gravity stays unset.
		if (field.params.contains("TDFieldOptionCenter")) params.gravity = Gravity.CENTER_HORIZONTAL;
		else if (field.params.contains("TDFieldOptionRight")) params.gravity = Gravity.RIGHT;
		else if (field.params.contains("TDFieldOptionLeft")) params.gravity = Gravity.LEFT;
		
		setLayoutParams(params);
		
		setGravity(Gravity.CENTER_VERTICAL);
		
		if (field.name.equals("activateButton"))
		{
			setIconResource(DrawableIds.activateIcon);
		}
		else if (field.name.equals("loginButton"))
		{
			setIconResource(DrawableIds.loginIcon);
		}
		else
		{
			// Any other field looks up a drawable from its image name, lowercased with hyphens
			// turned into underscores, so "Arrow-Right" becomes arrow_right. getIdentifier returns
			// 0 when no such drawable exists, and then no icon is added.
			int imageResource = context.getResources().getIdentifier(field.image.toLowerCase(java.util.Locale.ROOT).replace("-", "_"), "drawable", context.getPackageName());
			
			if (imageResource != 0)
			{
				setIconResource(imageResource);
			}
		}
		
		if (!(field.textColor.isEmpty()))
		{
			textColor = ColorHelper.getNamedColor(context, field.textColor);
		}
		
		// An empty title creates no label, so label can stay null; later code checks for that.
		if (!(field.title.isEmpty()))
		{
			label = new FormTextLabelTextView(context, field);
			label.setText(field.title);
			
			if (SdkCore.isReady)
			{
				label.setContentDescription("_FooterIconButton|" + field.title);
			}
			
			applyBoldFont();
			
			label.setPadding(getResources().getDimensionPixelSize(DimenIds.footerLabelStartPadding), getResources().getDimensionPixelSize(DimenIds.footerLabelTopPadding), 0, 0);
			label.refreshSpans();
			label.setOnClickListener(null);
			addView(label);
			
			label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			label.setTextColor(textColor);
		}
		
		setFocusable(true);
		// Children cannot take focus, so the row is a single focus target that uses the label's
		// description, or none when there is no label.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setContentDescription(label != null ? label.getContentDescription() : null);
		
		setOnClickListener(clickListener);
		setBackgroundResource(DrawableIds.footerBackground);
		
		ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility(this, field, label));
	}
	
	private void setIconResource(int res)
	{
		iconView = new ImageView(context);
		LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconView.setLayoutParams(iconParams);
		iconView.setImageResource(res);
		
		iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		
		if (!(field.color.isEmpty()))
		{
			iconView.setColorFilter(ColorHelper.getNamedColor(context, field.color));
		}
		
		// The icon is added before the label, so in this horizontal layout it sits to the label's
		// left.
		addView(iconView);
	}
	
	public static boolean create(Context context, ViewGroup container, Field2 field, int index)
	{
		FooterIconButton newControl = new FooterIconButton( context, field );
		
		FieldLayoutBuilder.Companion companion = FieldLayoutBuilder.Companion;
		boolean result = companion.addFieldToGroup( context, container, index, newControl, field );

		// Extra field margins are applied only when the container is a ConstraintLayout.
		if ( container instanceof ConstraintLayout )
		{
			companion.applyFieldMargins( context, field );
		}

		return result;
	}
	
	private void applyBoldFont()
	{
		FontStyle boldFont = FontStyles.fieldBodyFont().inBold();
		
		// When FontStyle.limitFontScale(field) is true, setFont gets 1.2f as an extra argument;
		// refreshLayout reruns this method.
		if ( FontStyle.limitFontScale( field ) )
		{
			FontStyle.setFont( label, boldFont, 1.2f );
		}
		else
		{
			FontStyle.setFont( label, boldFont );
		}
	}
	
	@Override
	public void refreshLayout()
	{
		applyBoldFont();		
	}
	
	/**
	 * Pressed shows the icon at 55% opacity and the label in a darker shade of textColor;
	 * unpressed restores full opacity and textColor.
	 */
	private void setPressedState( boolean pressed )
	{
		if ( pressed )
		{
			if (iconView != null)
			{
				iconView.setAlpha(0.55f);
			}
			
			if (label != null)
			{
				label.setTextColor(ColorHelper.getDarkerShade(textColor));
			}
		}
		else
		{
			if (iconView != null)
			{
				iconView.setAlpha(1.0f);
			}
			
			if (label != null)
			{
				label.setTextColor(textColor);
			}
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (field.clickActionListener != null)
			{
				field.clickActionListener.onAction(field);
			}
		}
	};

	@Override
	public Field2 getField()
	{
		return field;
	}

	@Override
	public Object getFieldValue()
	{
		// A footer button holds no value, so this returns null, and setFieldValue and clearValue
		// do nothing.
		return null;
	}
	
	@Override
	public void setFieldValue(Object value)
	{
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Without an action listener the default View touch handling applies.
		if ( field.clickActionListener == null )
		{
			return super.onTouchEvent( event );
		}
		else
		{
			// Reacts on the pressed color for both pressed and moving events
			if ( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE )
			{
				setPressedState(true);
			}
			else
			{
				// Any other action, including UP and CANCEL, clears the pressed look.
				setPressedState(false);
			}

			if ( event.getAction() == MotionEvent.ACTION_UP )
			{
				// The click goes through clickListener to field.clickActionListener; returning
				// true keeps the rest of the gesture coming to this view.
				this.callOnClick();
			}
		}
		
		return true;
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
}
