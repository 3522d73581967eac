/*
 * Builds a tappable call-to-action button for a Field2 model: a label, a right-hand icon, an
 * optional left image and a progress spinner, all inside a RelativeLayout. The constructors store
 * the field and run init, which creates the children, works out sizes and margins from the field's
 * params and layout, chooses the icon and colours, and wires the click and accessibility handlers.
 * The apply* helpers are written so they can run again: refreshLayout calls them again to rebuild
 * fonts and layout from the same field. Colour state kept in color and textColor feeds the
 * background, the disabled look and the label colour in setEnabled. showLoading and hideLoading
 * swap the icon (or, when centred, the label) with the spinner.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.utils.EnableTimer;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import accessibility.ButtonAccessibility;

import app.fieldfactory.DimensionType;
import app.fieldfactory.FieldLayoutBuilder;

import app.res.AssetRes;
import app.res.ColorRes2;
import app.res.DrawableIds;

import app.ui.ColorHelper;
import app.ui.CustomTypefaceSpan;
import app.ui.FieldHost;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import org.json.JSONObject;

public class CallToActionView extends RelativeLayout implements FieldWidget, FieldHost {

	/**
	 * Public name constant for this kind of button; nothing in this class reads it.
	 */
	public static String callToActionButtonName = "callToActionButton";

	//UI
	protected TDProgressSpinner spinner;
	/**
	 * Outer params for this view, built as LinearLayout params so weight-based sizing can be used;
	 * null until init reaches a non-null field, which keeps applyLayoutParams a no-op before then.
	 */
	protected LinearLayout.LayoutParams layoutParams;
	public ImageView icon;
	public TextView label;
	protected Context context;
	
	//Private
	private Field2 field;
	/**
	 * Fill colour for the background, white until field.color names another; setEnabled also uses
	 * it for the faded shade and the disabled label colour.
	 */
	private int color = Color.WHITE;
	/**
	 * Label colour restored by setEnabled(true); stays white unless field.textColor is set.
	 */
	private int textColor = Color.WHITE;
	/**
	 * Drawable id kept so applyIconLayout can set the image again on refresh; 0 until init picks
	 * an icon.
	 */
	private int iconResource;
	private RelativeLayout.LayoutParams iconParams;
	private RelativeLayout.LayoutParams labelParams;
	private RelativeLayout.LayoutParams spinnerParams;
	private RelativeLayout.LayoutParams leftImageParams;
	private ImageView leftImageView;
	private int leftImageResource;
	/**
	 * Set only through the three-argument constructor; when true, side padding is dropped and the
	 * top margin becomes a fixed 15 font units.
	 */
	private boolean compact;

	/**
	 * The field must be stored before init, because init and every helper it calls read it.
	 */
	public CallToActionView(Context context, Field2 field, boolean compact) {
		super(context);
		this.field = field;
		this.compact = compact;
		init(context);
	}

	/**
	 * Same as the compact constructor with compact left false.
	 */
	public CallToActionView(Context context, Field2 field) {
		super(context);
		this.field = field;
		init(context);
	}

	/**
	 * Computes this view's outer size and margins, then re-applies each child's layout. The margin
	 * for each side is the field padding times SdkCore.defaultFontSize plus a fixed part; for
	 * example, padding.left 2 at font size 3 gives 6 px plus sidePadding.
	 */
	private void applyLayoutParams() {
		if (field == null || layoutParams == null)
			return;
		
		int sidePadding = getResources().getDimensionPixelSize(ColorRes2.ctaSidePadding);
		// Footer buttons, compact buttons and the zero-padding option all drop the horizontal
		// inset.
		if (field.isFooter() || compact || field.params.contains("TDFieldOptionZeroPadding"))
			sidePadding = 0;

		int topMargin = field.topMargin;

		// Example: font size 2 gives a top margin of 30 px, replacing field.topMargin.
		if (compact)
			topMargin = Math.round(SdkCore.defaultFontSize * 15);

		int width = LinearLayout.LayoutParams.MATCH_PARENT;
		float weight = 0;
		// If several size options are present, the last one in params wins; a weight of 0 means no
		// size option matched.
		for (String param : field.params) {
			if (param.equals("TDFieldOptionHalfSize")) {
				width = 0;
				weight = 0.5f;
			}
			else if (param.equals("TDFieldOptionTwoThirdsSize")) {
				width = 0;
				weight = 2/3f;
			}
			else if (param.equals("TDFieldOptionThirdSize")) {
				width = 0;
				weight = 1/3f;
			}
		}

		// New params are needed here because a fixed width becomes 0 with a weight; without a size
		// option the existing params object is kept and only its margins change.
		if (weight != 0) {
			layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = weight;
		}

		// Apply margins ...
		layoutParams.setMargins(
				Math.round(field.padding.left * SdkCore.defaultFontSize) + sidePadding,
				Math.round(field.padding.top * SdkCore.defaultFontSize) + topMargin,
				Math.round(field.padding.right * SdkCore.defaultFontSize) + sidePadding,
				Math.round(field.padding.bottom * SdkCore.defaultFontSize));

		// The chat style replaces the horizontal margins set just above with offsets taken from
		// ChatBubble, so the button lines up past the bubble icon.
		if (field.params.contains("TDFieldOptionStyleChat")) {
			layoutParams.leftMargin = ChatBubble.getIconMargin() * 2 + ChatBubble.getIconSize();
			layoutParams.rightMargin = ChatBubble.getMarginLabel() * 2;
		}

		if (field.layout != null) {
			if (field.layout.height != null && field.layout.height.getType() == DimensionType.DP) {
				setMinimumHeight(Math.round(SdkCore.defaultFontSize * field.layout.height.getValue()));
			}
		}

		// The child layouts run after the outer params so that a refresh updates the whole button
		// in one pass.
		setLayoutParams(layoutParams);
		applyIconLayout();
		applyLeftImage();
		applyLabelLayout();
		applySpinnerLayout();
	}
	
	/**
	 * Builds a button and adds it to the container at index through FieldLayoutBuilder; field
	 * margins are applied again only when the container is a ConstraintLayout. Returns whatever
	 * the add call reports.
	 */
	public static boolean create(Context context, ViewGroup container, Field2 field, int index) {
		CallToActionView v = new CallToActionView(context, field);
		boolean success = FieldLayoutBuilder.Companion.addFieldToGroup(context, container, index, v, field);

		if (container instanceof ConstraintLayout)
			FieldLayoutBuilder.Companion.applyFieldMargins(context, field);

		return success;
	}
	
	@Override
	public Field2 getField() {
		return field;
	}
	
	/**
	 * The order matters: the icon must exist before labelParams refers to its id, and labelParams
	 * must exist before setLeftImage or applyCenterLayout change its rules.
	 */
	private void init(Context context) {
		this.context = context;
		
		if (field != null)
			field.view = (View)this;
		
		setGravity(Gravity.CENTER_VERTICAL);

		// Example: name "pay" with title "Pay now\nLater" gives "_CallToActionButton_pay|PAY NOW";
		// only the first title line is used.
		if (SdkCore.isReady && field != null && field.name != null && !field.name.isEmpty()) {
			StringBuilder descrBuilder = new StringBuilder("_CallToActionButton_");
			descrBuilder.append(field.name);
			if (field.title != null && !field.title.isEmpty())
				descrBuilder.append("|").append(field.title.split("\n")[0].toUpperCase());
			setContentDescription(descrBuilder.toString());
		}
		
		createIcon();

		label = new TextView(context);

		labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		labelParams.addRule(RelativeLayout.LEFT_OF, icon.getId());

		applyLabelLayout();

		label.setTextColor(Color.WHITE);
		applyFont();

		// setLetterSpacing exists only from Lollipop on, so older devices keep the default
		// spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			label.setLetterSpacing(SdkUtils.getScaledTextSize(getContext()));

		this.setLabelFor(label.getId());
		addView(label);
		
		spinner = new TDProgressSpinner(context);
		spinnerParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		applySpinnerLayout();
		spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		spinner.setVisibility(View.GONE);
		this.setLabelFor(spinner.getId());
		addView(spinner);
		
		if (field == null)
			return;

		// When field is null the code returns above, so layoutParams stays null and later layout
		// passes do nothing.
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		applyLayoutParams();
		
		// A non-null field is expected to have non-null title, color, image and params, since
		// isEmpty and contains are called on them directly.
		if (!field.title.isEmpty())
			setText(field.title);
		
		if (!field.color.isEmpty())
			color = ColorHelper.getNamedColor(context, field.color);
		applyBackground();

		setOnClickListener(this::onClick);
		
		// Rewrites the shared field's image so the branch below hides the icon; applyIconLayout
		// also removes the icon's margin for this option.
		if (field.params.contains("TDFieldOptionNoImage"))
			field.image = "no_icon";
		
		if (field.image.isEmpty() || field.image.equalsIgnoreCase("icn-arrow-prpl")) {
			iconResource = DrawableIds.defaultIcon;
			icon.setImageResource(iconResource);
		}
		else if (field.image.equals("no_icon")) {
			// INVISIBLE keeps the icon's slot, but removing LEFT_OF lets the centred label span
			// the full width.
			icon.setVisibility(View.INVISIBLE);
			label.setGravity(Gravity.CENTER);
			labelParams.removeRule(RelativeLayout.LEFT_OF);
		}
		else {
			// The image name is turned into a resource name, for example "Icn-Chat" becomes
			// "icn_chat"; when no drawable matches, the id is 0 and no icon is set.
			int iconId = context.getResources().getIdentifier(field.image.toLowerCase(java.util.Locale.ROOT).replace("-", "_"), "drawable", context.getPackageName()); 
			if (iconId != 0) {
				iconResource = iconId;
				icon.setImageResource(iconId);
			}
		}
		
		if (field.params.contains("TDFieldOptionRotateIcon180"))
			icon.setRotation(180);
		
		if (field.textColor != null && !field.textColor.isEmpty()) {
			textColor = ColorHelper.getNamedColor(context, field.textColor);
			label.setTextColor(textColor);
			icon.setColorFilter(ColorHelper.getNamedColor(context, field.textColor));
		}
		else {
			label.setTextColor(Color.WHITE);
			icon.setColorFilter(Color.WHITE);
		}
		
		// Applied after the text-colour branch so a tintColor entry overrides the icon filter
		// only, leaving the label colour as it is.
		Object tintColor = SdkUtils.getFieldDataValue(field, "tintColor");
        if (tintColor instanceof String)
        	icon.setColorFilter(ColorHelper.getNamedColor(context, (String)tintColor));

		// When both options are present, the call image wins over the fax image.
		if (field.params.contains("TDFieldOptionButtonCall"))
			setLeftImage(DrawableIds.callIcon);
		else if (field.params.contains("TDFieldOptionButtonFax"))
			setLeftImage(DrawableIds.faxIcon);

		if (icon != null)
			setLabelFor(icon.getId());

		setupUiTimer();

		// Runs after the icon and spinner setup so its rule changes override the default right
		// alignment.
		applyCenterLayout();
		
		// Runs after the background is set so the faded disabled colour replaces it.
		if (field.params.contains("TDFieldOptionIsInactive"))
			setEnabled(false);

		ButtonAccessibility delegate = new ButtonAccessibility(this, field, label);
		ViewCompat.setAccessibilityDelegate(this, delegate);

		if (field.layout != null && field.layout.elevation != null)
			setElevation(field.layout.elevation * SdkCore.defaultFontSize);
	}

	private boolean isCustomTheme() {
		return (SdkCore.userToken != null && SdkCore.userToken.equals("TDThemeCustom1"));
	}

	/**
	 * Forwards the tap to the field's listener; with no listener set, the tap does nothing.
	 */
	private void onClick(View view) {
		if (field.clickActionListener != null)
			field.clickActionListener.onAction(field);
	}
	
	private void createIcon() {
		icon = new ImageView(context);
		icon.setColorFilter(Color.WHITE);
		icon.setId(AssetRes.ctaIcon);
		
		iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		applyIconLayout();
		addView(icon);
	}
	
	/**
	 * Icon height has three sources: chat style uses 40 font units, a DP layout height is scaled
	 * by font size (height 30 at font size 2 gives 60 px), and otherwise the minimum-height
	 * dimension is used.
	 */
	private void applyIconLayout() {
		if (icon == null || iconParams == null)
			return;

		Layout layout = field.layout;
		int iconHeight = getResources().getDimensionPixelSize(ColorRes2.ctaIconMinHeight);

		if (field.params.contains("TDFieldOptionStyleChat")) {
			iconHeight = Math.round(SdkCore.defaultFontSize * 40);
		} else if (layout != null && layout.height != null && layout.height.getType() == DimensionType.DP) {
			iconHeight = Math.round(SdkCore.defaultFontSize * layout.height.getValue());
		}

		icon.setMinimumHeight(iconHeight);
		int margin = getResources().getDimensionPixelSize(ColorRes2.ctaContentMargin);
		if (field.params.contains("TDFieldOptionNoImage"))
			margin = 0;
		iconParams.setMargins(0, 0, margin, 0);
		icon.setLayoutParams(iconParams);
		icon.setImageResource(iconResource);
	}

	private void applyLeftImage() {
		if (leftImageView != null && leftImageParams != null) {
			leftImageView.setLayoutParams(leftImageParams);
			leftImageView.setImageResource(leftImageResource);
		}
	}

	/**
	 * Spacing comes from dimension resources each time, so a refresh picks up the current values.
	 */
	private void applyLabelLayout() {
		if (labelParams == null || label == null)
			return;

		int spacing = getResources().getDimensionPixelSize(ColorRes2.ctaContentMargin);
		int spacingV = getResources().getDimensionPixelSize(ColorRes2.ctaLabelVerticalMargin);
		labelParams.setMargins(spacing, spacingV, spacing, spacingV);

		if (field.params.contains("TDFieldOptionTextAlignCenter"))
			label.setGravity(Gravity.CENTER);

		label.setLayoutParams(labelParams);
	}
	
	private void applySpinnerLayout() {
		if (spinner != null && spinnerParams != null) {
			int spinnerSize = getResources().getDimensionPixelSize(ColorRes2.ctaSpinnerSize);
			spinnerParams.width = spinnerSize;
			spinnerParams.height = spinnerSize;
			spinnerParams.setMargins(0, 0, getResources().getDimensionPixelSize(ColorRes2.ctaSpinnerEndMargin), 0);
			spinner.setLayoutParams(spinnerParams);
		}
	}
	
	/**
	 * Call and fax buttons use the body font in place of the button font; setText applies the same
	 * rule again.
	 */
	private void applyFont() {
		if (field.params.contains("TDFieldOptionButtonCall") || field.params.contains("TDFieldOptionButtonFax")) {
			FontStyle.setFont(label, FontStyles.fieldBodyFont());
			return;
		}

		FontStyle.setFont(label, FontStyles.cellToActionButtonFont());
	}
	
	/**
	 * Centred mode, available only with the custom theme, hides the icon and moves the spinner
	 * from the right edge to the horizontal centre, where it sits over the label.
	 */
	private void applyCenterLayout() {
		if (!isCenterAligned())
			return;

		icon.setVisibility(View.INVISIBLE);

		spinnerParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		label.setGravity(Gravity.CENTER);
		labelParams.removeRule(RelativeLayout.LEFT_OF);
	}
	
	/**
	 * The generated id lets the label sit to the right of the image. When the field has a colour,
	 * the image is tinted and the background is replaced by a drawable resource, overriding the
	 * background set earlier in init.
	 */
	private void setLeftImage(int imageId) {
		leftImageView = new ImageView(context);
		leftImageResource = imageId;
		leftImageView.setImageResource(imageId);
		int newId = generateViewId();
		leftImageView.setId(newId);
		labelParams.addRule(RelativeLayout.RIGHT_OF, newId);
		
		leftImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		applyLeftImage();
		addView(leftImageView);

		if (!field.color.isEmpty()) {
			leftImageView.setColorFilter(ColorHelper.getNamedColor(context, field.color));
			this.setBackgroundResource(DrawableIds.coloredBackground);
		}
	}
	
	/**
	 * Does nothing unless the option is present and the field data holds a JSONObject under
	 * ui_timer_values.
	 */
	private void setupUiTimer() {
		if (!field.params.contains("TDFieldOptionUItimer"))
			return;
		
		Object value = SdkUtils.getFieldDataValue(field, "ui_timer_values");
		if (value instanceof JSONObject)
			new EnableTimer(this, (JSONObject)value);
	}
	
	private boolean isCenterAligned() {
		return (isCustomTheme() && (field.params.contains("TDFieldOptionTextAlignCenter")));
	}
	
	@Override
	public int getBottomMargin() {
		return getResources().getDimensionPixelSize(ColorRes2.ctaBottomMargin);
	}
	
	//***VIRTUAL METHODS*** 

	@Override
	public void refreshLayout() {
		applyFont();
		applyLayoutParams();
	}

	@Override
	public void showLoading() {
		// The spinner shares the right edge with the icon, so the icon is hidden; in centred mode
		// the label is hidden too, because the spinner is centred over it.
		icon.setVisibility(View.INVISIBLE);
		spinner.setColorScheme(field);
		spinner.setVisibility(View.VISIBLE);

		if (isCenterAligned())
			label.setVisibility(View.INVISIBLE);

		announceForAccessibility("Loading.");
	}
	
	@Override
	public void hideLoading() {
		// In centred mode the icon stays hidden, as applyCenterLayout left it, and only the label
		// is shown again.
		if (!isCenterAligned())
			icon.setVisibility(View.VISIBLE);
		else
			label.setVisibility(View.VISIBLE);

		spinner.setVisibility(View.GONE);
	}
	
	/**
	 * The button holds no value, so the value methods do nothing and getFieldValue always returns
	 * null.
	 */
	@Override
	public void setFieldValue(Object value) {
	}
	
	@Override
	public String getFieldValue() {
		return null;
	}

	@Override
	public void clearValue() {
	}
	
	public int getColor() {
		return color;
	}
	
	public float[] getSpinnerCenterLocation() {
		// Uses the same dimension resource as applySpinnerLayout rather than a measured width; the
		// result is in screen coordinates.
		int size = getResources().getDimensionPixelSize(ColorRes2.ctaSpinnerSize);
		float halfSize = size / 2.0f;
		
		int location [] = new int [] {0, 0};
		spinner.getLocationOnScreen(location);
		
		float x = location[0] + halfSize;
		// x is the spinner's left edge plus half its size. For size 40, x is left + 20 and y is
		// top + 20.
		float y = location[1] + halfSize;
		
		return new float[] {x, y};
	}
	
	public void hideSpinner() {
		spinner.setVisibility(View.GONE);
	}
	
	public void applyBackground() {
		setBackgroundWithColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// A disabled button returns false, so touches are not consumed and go on to the parent.
		if (isEnabled())
			return super.onTouchEvent(motionEvent);
		return false;
	}

	@Override
	public void setBackgroundColor(int normalColor) {
		// A separate background path from setBackgroundWithColor: a flat colour with a darker
		// shade for the pressed state and no rounding.
		StateListDrawable newCTAButtonBackground = new StateListDrawable();
		ColorDrawable pressedColorDrawable = new ColorDrawable(ColorHelper.getDarkerShade(normalColor));
		ColorDrawable normalColorDrawable = new ColorDrawable(normalColor);

		newCTAButtonBackground.addState(new int[] {android.R.attr.state_pressed}, pressedColorDrawable);
		// A StateListDrawable uses the first state set that matches, so this empty catch-all must
		// be added after the pressed state or the darker shade would never show.
		newCTAButtonBackground.addState(new int[] {}, normalColorDrawable);
		super.setBackground(newCTAButtonBackground);
	}

	public void setBackgroundWithColor(int fillColor) {
		// Settings buttons keep their own background and skip this path.
		if (field.type.equals(ActionButtonView.SETTINGS_BUTTON_KEY))
			return;

		// Subclasses of ActionButtonView start square, but a corner radius in the layout turns
		// rounding back on. The default radius is 4 font units, for example 8 px at font size 2.
		boolean isRoundedRect = !(this instanceof ActionButtonView);
		float cornerRadius = SdkCore.defaultFontSize * 4;

		if (field.params.contains("TDFieldOptionStyleChat")) {
			cornerRadius = ChatBubble.getCornerRadius();
		}
		else if (field.layout != null && field.layout.cornerRadius != null) {
			isRoundedRect = true;
			cornerRadius = field.layout.cornerRadius * SdkCore.defaultFontSize;
		}

		ColorHelper.setBackgroundWithBorder(this, fillColor, isRoundedRect, cornerRadius, field.layout);
	}

	/**
	 * Stores the colour so later setEnabled calls use it, then repaints.
	 */
	public void setColor(int newColor) {
		color = newColor;
		applyBackground();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled)
			applyBackground();
		else
			setBackgroundWithColor(ColorHelper.blendColors(Color.WHITE, color, 0.35f));
		// the label's white doesn't read on that faded shade: the label takes the button's colour
		label.setTextColor(enabled ? textColor : color);
	}
	
	public void setText(String text) {
		SpannableStringBuilder span;

		// In subtitle mode the text after the first newline, newline included, gets a smaller size
		// or a light typeface; for example, "Pay\nToday" styles characters 3 to 9. Other text is
		// upper-cased unless the retain-case option is set.
		if (field != null && field.params.contains("TDFieldOptionSubtitle")) {
			span = new SpannableStringBuilder(text);

			if (field.params.contains("TDFieldOptionFontMediumHeader")) {
				FontStyle.setFont(label, FontStyles.regularFont().withMediumBodySize(getContext()));
			}

			if (text.contains("\n")) {
				int newlineIndex = text.indexOf("\n");

				if (field.params.contains("TDFieldOptionFontMediumHeader")) {
					int subtitleSize = context.getResources().getDimensionPixelSize(ColorRes2.subtitleTextSize);
					span.setSpan(new AbsoluteSizeSpan(subtitleSize), newlineIndex, text.length(), 0);
				} else {
					span.setSpan(new CustomTypefaceSpan(FontStyles.cellToActionButtonFont().inLight().getTypeface()), newlineIndex, text.length(), 0);
				}
			}
		} else if (field != null && field.params.contains("TDFieldOptionRetainFontCase")) {
			span = new SpannableStringBuilder(text);
		} else {
			span = new SpannableStringBuilder(text.toUpperCase());
		}

		if (field.params.contains("TDFieldOptionButtonCall") || field.params.contains("TDFieldOptionButtonFax")) {
			FontStyle.setFont(label, FontStyles.fieldBodyFont());
		}

		label.setText(span);
	}
}
