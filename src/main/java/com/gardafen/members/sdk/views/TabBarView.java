/*
 * Draws a centered horizontal row of tappable tabs for a form field from the JSON under the
 * field_data key of field.data. The constructor reads tab_width, tab_spacing and
 * label_top_spacing, then builds one vertical tab per entry of the tabs array, with spacers
 * between tabs when spacing is non-zero. Each tab stacks an icon above a text label and, when
 * tapped, passes its url string to the ScreenCallbacks handler's showMessage. The bar holds no
 * value: reads return null and the value setters do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.DrawableIds;

import app.ui.ViewUtils;
import app.ui2.AccessibilityViewKt;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import app.screens.ScreenCallbacks;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TabBarView extends LinearLayout implements FieldWidget
{
	private Field2 field;
	private Context context;
	private float density;

	public static String viewType = "tabBar";

	private ScreenCallbacks actionHandler;

	/**
	 * These defaults stay only when field_data is missing or not a JSONObject; reading it replaces
	 * all three, and optInt gives 0 for a missing key.
	 */
	private int tabSpacing = -1;
	private int labelTopSpacing = -1;
	private int tabWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Public Constructor to use when creating this view programatically.
	 *
	 * @param context -- Android context.
	 * @param field   -- field data object for this field.
	 */
	public TabBarView(Context context, Field2 field, ScreenCallbacks actionHandler)
	{
		super(context);

		this.field = field;
		this.context = context;
		this.actionHandler = actionHandler;

		density = getResources().getDisplayMetrics().density;

		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Padding values are scaled by density, while field.topMargin is added to the top
		// unscaled.
		lp.setMargins(Math.round(field.padding.left * density),
				Math.round(field.padding.top * density) + field.topMargin,
				Math.round(field.padding.right * density),
				Math.round(field.padding.bottom * density));

		setLayoutParams(lp);

		setGravity(Gravity.CENTER_HORIZONTAL);

		Object fieldData = field.data.get("field_data");

		if (fieldData != null && fieldData instanceof JSONObject)
		{
			JSONObject fieldDataJson = (JSONObject) fieldData;
			tabWidth = fieldDataJson.optInt("tab_width");
			tabSpacing = fieldDataJson.optInt("tab_spacing");
			labelTopSpacing = fieldDataJson.optInt("label_top_spacing");

			JSONArray arr = fieldDataJson.optJSONArray("tabs");

			if (arr!= null)
			{
				for (int i = 0; i < arr.length(); i++)
				{
					addTab(arr.optJSONObject(i));

					// Spacers go only between tabs, never after the last, and none are added when
					// tab_spacing is 0. Three tabs with spacing 8 at density 2 give tab, 16 px,
					// tab, 16 px, tab.
					if (tabSpacing != 0 && i != arr.length() - 1)
					{
						addSpacer();
					}
				}
			}
		}
	}

	private void addSpacer()
	{
		View spacerView = new View(context);
		spacerView.setLayoutParams(new LayoutParams(Math.round(tabSpacing * density), LayoutParams.MATCH_PARENT));
		addView(spacerView);
	}

	private void addTab(final JSONObject tab)
	{
		if (tab == null)
		{
			return;
		}

		LinearLayout tabView = new LinearLayout(context);
		tabView.setOrientation(LinearLayout.VERTICAL);
		tabView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// tabWidth is scaled by density, so 80 at density 2 gives a 160 px tab.
		tabView.setLayoutParams(new LayoutParams(Math.round(tabWidth * density), LayoutParams.WRAP_CONTENT));
		tabView.setBackgroundResource(DrawableIds.tabBackground);

		addView(tabView);

		//label

		TextView tabLabel = new TextView(context);
		LinearLayout.LayoutParams tabLabelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// -1 means no top margin; since optInt returns 0 for a missing key, a missing
		// label_top_spacing gives a zero margin instead.
		if (labelTopSpacing != -1)
		{
			tabLabelLayoutParams.topMargin = Math.round(labelTopSpacing * density);
		}
		tabLabel.setLayoutParams(tabLabelLayoutParams);
		tabLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		FontStyle labelFontStyle = FontStyles.tagLabelFont();

		if (field.params.contains("TDFieldOptionBold"))
		{
			FontStyle.setFont(tabLabel, labelFontStyle.inBold());
		}
		else
		{
			FontStyle.setFont(tabLabel, labelFontStyle);
		}

		tabLabel.setText(tab.optString("title"));
		tabLabel.setTextColor(0xFF21213B);

		// Newlines in the title become spaces in the accessibility description.
		tabLabel.setContentDescription(tabLabel.getText().toString().replace("\n", " "));
		AccessibilityViewKt.setButtonRole(tabLabel);

		tabView.addView(tabLabel);

		//icon
		ImageView tabIcon = new ImageView(context);
		loadIcon(tabIcon, tab.optString("icon"));
		setIconSize(tabIcon, tab.optInt("icon_width"), tab.optInt("icon_height"));
		applyIconTint(tabIcon, tab.optString("icon_tint"));

		// Inserted at index 0 so the icon sits above the label although it is added second.
		tabView.addView(tabIcon, 0);

		tabView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Each listener keeps its own tab JSON object and reads url at tap time.
				actionHandler.showMessage(tab.optString("url"));
			}
		});
	}

	/**
	 * Margins are applied through FieldLayoutBuilder only inside a ConstraintLayout; elsewhere the
	 * LayoutParams set in the constructor carry them. Always returns true.
	 */
	public static boolean attach(Context context, ViewGroup viewGroup, Field2 field, int index, ScreenCallbacks actionHandler)
	{
		TabBarView view = new TabBarView(context, field, actionHandler);

		FieldLayoutBuilder.Companion.addFieldView(view, viewGroup, index);

		// set margins
		if (viewGroup instanceof ConstraintLayout)
		{
			FieldLayoutBuilder.Companion.applyFieldMargins(context, field);
		}

		return true;
	}

	private void loadIcon(ImageView iconView, String icon)
	{
		// A name that resolves to no drawable (id 0) leaves the icon empty.
		int resId = ViewUtils.getDrawableId(context, icon);

		if (resId != 0)
		{
			iconView.setImageResource(resId);
		}
	}

	private void setIconSize(ImageView icon, int width, int height)
	{
		// Both dimensions must be non-zero, otherwise the icon keeps the layout params it gets
		// when added.
		if (width == 0 || height == 0)
		{
			return;
		}

		icon.setLayoutParams(new LayoutParams(Math.round(width * density), Math.round(height * density)));
	}

	private void applyIconTint(ImageView iconView, String tintColor)
	{
		// An empty tint name leaves the icon untinted.
		if (tintColor.isEmpty())
		{
			return;
		}

		iconView.setColorFilter(ColorHelper.getNamedColor(context, tintColor));
	}

    @Override
    public Field2 getField() {
		return field;
    }

	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void setFieldValue(Object value) { }

	@Override
	public void clearValue()
	{

	}

	@Override
	public void refreshLayout()
	{

	}

	@Override
	public int getBottomMargin()
	{
		return 0;
	}
}
