/*
 * Builds a vertical form field with an optional title and two dividers. Between them sits either a
 * six-line editable input or, for locked fields, a static bold label showing the field's text. A
 * text watcher writes each edit straight back into field.text, hides any shown error and updates
 * the optional character counter. hasError and getValidationError check the value against the
 * optional and regex-validation options. showError and hideError narrow and widen the input to
 * make room for a fixed-width error icon column, and hideError asks the hosting MainActivity, when
 * there is one, to refresh the screen.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.fieldfactory.FieldLayoutBuilder;
import app.res.ColorRes;
import res.DimenRes;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui2.FieldValidationKt;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;

import java.util.Locale;

/**
 * Form field made of a title label and a multi-line text input.
 * Displays an error indicator next to the input.
 */
public final class TextFieldView
extends LinearLayout
implements FieldWidget {

	public static String typeName = "formTextView";

	private Field2 field;
	private EditText editText;
	private FrameLayout errorContainer;
	private ImageView errorIcon;
	private CharacterCounter counter;
	/**
	 * Set only when the activity is a MainActivity. It is used for screen refreshes and is passed
	 * to the character counter.
	 */
	private MainActivity host;

	public TextFieldView(Activity activity, final Field2 field) {

		super(activity);

		float density = this.getResources().getDisplayMetrics().density;

		this.field = field;
		this.field.view = this;

		if( activity instanceof MainActivity )
		{
			this.host = (MainActivity)activity;
		}

		this.setOrientation(LinearLayout.VERTICAL);
		this.getResources().getDimensionPixelSize(DimenRes.sideContentMargin);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		String titleLabel = field.title;
		String textLabel = field.text;
		String placeholderLabel = field.placeholder;
		// Only the preset text is uppercased; the title, the placeholder and the typed input are
		// left as they are.
		if( field.params.contains("TDFieldOptionCapitalizeCharacters" ))
		{
			textLabel = textLabel.toUpperCase(Locale.ENGLISH);
		}

		int padding = Math.round( 8.0f * density );

		if (!titleLabel.isEmpty())
		{
			FormTextLabelTextView titleLabelTextView = new FormTextLabelTextView( activity );
			titleLabelTextView.setText( titleLabel );
			titleLabelTextView.setPadding( 0, 0, 0, padding );
			FontStyle.setFont( titleLabelTextView, FontStyles.fieldTitleLabelFont() );
			this.addView( titleLabelTextView );
		}
		// line divider
		this.addView( this.createDivider(activity));

		// A fixed-width column next to the input that holds the error icon. It stays hidden until
		// showError is called.
		this.errorContainer = new FrameLayout(activity);
		this.errorContainer.setLayoutParams(new LinearLayout.LayoutParams(
				this.getResources().getDimensionPixelSize(DimenRes.errorIconContainerWidth),
				LinearLayout.LayoutParams.MATCH_PARENT));

		this.errorContainer.setVisibility(GONE);

		this.errorIcon = new ImageView(activity);

		FrameLayout.LayoutParams iconLayoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		iconLayoutParams.leftMargin = Math.round(9.5f * density);
		this.errorIcon.setLayoutParams(iconLayoutParams);

		this.errorIcon.setVisibility(GONE);
		this.errorIcon.setImageResource(DrawableIds.fieldErrorIcon);

		this.errorContainer.addView(this.errorIcon);

		// Editable fields get a horizontal row holding the input and the error column. Locked
		// fields instead show their text, if any, and never create editText, so editText stays
		// null for them.
		if (!field.params.contains("TDFieldOptionLocked")) {

			LinearLayout layout =  new LinearLayout(activity);
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(layoutParams);

			this.editText = new EditText( activity );
			this.editText.setLayoutParams(
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

			this.editText.setPadding( padding, padding, padding, padding );

			this.editText.setBackgroundColor( this.getResources().getColor(ColorRes.fieldBackground) );
			this.errorContainer.setBackgroundColor( this.getResources().getColor(ColorRes.fieldBackground) );

			this.editText.setLines( 6 );
			this.editText.setTextColor( 0xFF000000 );
			this.editText.setGravity( Gravity.TOP );
			// Autofill importance exists from API 26. The field opts in only with the native
			// autofill option and is excluded otherwise.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				if( field.params.contains("TDFieldOptionNativeAutofill") ) {
					editText.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
				}
				else
				{
					editText.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
				}
			}
			FontStyle.setFont(this.editText, FontStyles.fieldBodyFont());
			ColorHelper.setCursorColor(this.editText, field.screen == null ? null : field.screen.barColor);

			if( ! placeholderLabel.isEmpty() )
			{
				this.editText.setHint( placeholderLabel );
			}

			this.editText.addTextChangedListener(new TextWatcher() {
				// Hiding the error before every change clears a shown error as soon as the user
				// edits the text.
				@Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { hideError(); }
				@Override public void afterTextChanged(Editable editable) {}

				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {

					// Keeps field.text in step with the input, and getFieldValue falls back on it.
					// The counter is read at call time, so a counter created after this listener
					// is attached still receives updates.
					field.text = sequence.toString();

					if (counter != null)
					{
						counter.updateCount(sequence.toString().length());
					}
				}
			});

			layout.addView(this.editText);
			layout.addView(this.errorContainer);

			this.addView(layout);

			// The content description joins a fixed prefix, the field name and any hint. For
			// example, name "email" with hint "Your email" gives "_FormTextField_email|Your
			// email".
			if( SdkCore.isReady && field.name != null)
			{
				String hint = "";
				if (this.editText.getHint() != null && this.editText.getHint().length() > 0) {
					hint = "|" + this.editText.getHint();
				}

				this.editText.setContentDescription("_FormTextField_" + field.name + hint);
			}
		}
		else if (!textLabel.isEmpty()) {

			FormTextLabelTextView txtLabel = new FormTextLabelTextView(activity);
			txtLabel.setBold( true );
			txtLabel.setText( textLabel );
			txtLabel.setPadding( padding, padding, padding, padding );
			txtLabel.setBackgroundColor( this.getResources().getColor(ColorRes.fieldBackground) );

			this.addView( txtLabel );
		}

		this.addView( this.createDivider( activity ) );

		if( field.params.contains("TDFieldOptionShowCharacterCounter") )
		{
			this.counter = new CharacterCounter(this.host, field );
		}

	}

	/**
	 * Returns the layout builder's result for adding the field to its group.
	 */
	public static boolean create(Activity activity, ViewGroup layout, Field2 field, int positionIndex)
	{
		TextFieldView view = new TextFieldView(activity, field);

		FieldLayoutBuilder.Companion builder = FieldLayoutBuilder.Companion;
		boolean validFieldState = builder.addFieldToGroup(activity, layout, positionIndex, view, field);
		builder.applyFieldMargins(activity, field);

		return validFieldState;
	}

	private View createDivider(Context context) {

		View view = new View(context);
		view.setBackgroundColor( getResources().getColor(ColorRes.dividerColor) );
		view.setLayoutParams( new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(DimenRes.dividerHeight)));

		return view;
	}

	@Override
	public Field2 getField() {
		return this.field;
	}

	@Override
	public Object getFieldValue() {

		// The constructor points field.view at this layout, not at an EditText. Unless field.view
		// is reassigned, the value is field.text as kept by the text watcher.
		if( this.field.view != null && this.field.view instanceof EditText )
		{
			EditText text = (EditText)this.field.view;
			return text.getText().toString();
		}

		return this.field.text;
	}

	@Override
	public void setFieldValue(Object value) {

		// Non-string values are ignored, and so are locked fields, which have no editText. setText
		// also fires the text watcher, so field.text is updated as well.
		if( this.editText != null && value instanceof String )
		{
			String text = (String)value;
			this.editText.setText( text );

			if (this.counter != null)
			{
				this.counter.updateCount( text.length() );
			}
		}
	}

	/**
	 * @return true if the field passes the error check
	 */
	public boolean hasError() {

		boolean result = true;

		// An editable field passes only if it is non-empty; a locked field starts out as passing.
		if( this.editText != null )
		{
			result = ! this.editText.getText().toString().isEmpty();
		}

		// Optional fields skip the empty check, but a regex-validated
		// field must still match its pattern
		boolean checkRegexOnEmpty = false;

		if (this.field.params.contains("TDFieldOptionIsOptional"))
		{
			result = true;
			checkRegexOnEmpty = true;
		}

		if( this.field.params.contains("TDFieldOptionRegexValidation") )
		{
			// Fails when a required field is empty or when validateRegex rejects the value. An
			// optional empty field is still run through validateRegex, so its result then depends
			// only on that check.
			if ((!checkRegexOnEmpty && !result )||
					(!(FieldValidationKt.validateRegex(this.field, (String) this.getFieldValue()).first))) {
				result = false;
			}
		}

		return result;
	}

	@Override
	public void clearValue() {

	}

	/**
	 * Gets the regex validation message when the field fails the check.
	 *
	 * @return error message, if mismatch, otherwise null
	 */
	public String getValidationError() {

		// hasError returns true when the field passes, so a passing field gets no message.
		if( this.hasError() )
		{
			return null;
		}

		if( this.field.params.contains("TDFieldOptionRegexValidation") )
		{
			// Only regex-validated fields have a message; an empty required field without a regex
			// fails with null.
			return FieldValidationKt.validateRegex(this.field, (String) this.getFieldValue()).second;
		}

		return null;
	}

	/**
	 * Shows the error indicator next to the input.
	 */
	public void showError() {

		// Requires an editable field, since editText is used without a null check. The input is
		// narrowed to the layout's current width minus the error column, so both fit in one row.
		int fullWidth = this.getWidth();
		this.editText.setLayoutParams(new LinearLayout.LayoutParams(
				fullWidth - this.getResources().getDimensionPixelSize(DimenRes.errorIconContainerWidth),
				LinearLayout.LayoutParams.WRAP_CONTENT));

		if (this.errorContainer != null)
		{
			this.errorContainer.setVisibility( View.VISIBLE );
		}

		if (this.errorIcon != null)
		{
			this.errorIcon.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Hides the error indicator and lets the input take the full width again.
	 */
	public void hideError() {

		// Acts only while the error column is shown. The watcher calls this on every keystroke,
		// but once the error is hidden those calls change nothing, so the screen refresh runs once
		// per shown error.
		if( this.errorContainer.getVisibility() == View.VISIBLE )
		{
			this.errorContainer.setVisibility( View.GONE );
			this.errorIcon.setVisibility( View.GONE );

			this.editText.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			if( this.host != null )
			{
				this.host.refreshScreen();
			}
		}
	}

	@Override
	public int getBottomMargin() {
		return getResources().getDimensionPixelSize(DimenRes.textFieldBottomMargin);
	}

	@Override
	public void refreshLayout() {

	}
}
