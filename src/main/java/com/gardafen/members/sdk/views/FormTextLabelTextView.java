/*
 * Renders a form field's title as a read-only label, as markdown, HTML or plain text, with link
 * spans, optional helper text in parentheses, and font and colour taken from the field's params.
 * setText stores the visible label in displayText, appends the helper suffix, then reapplies link
 * spans and font. Touch handling decides whether to take events from the parent and gives the
 * press feedback itself. When a screen reader is on, span clicks are suppressed and links are
 * offered through the click listener or a context menu instead.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import accessibility.FormLabelAccessibility2;

import app.fieldfactory.FieldTextStyler;
import app.fieldfactory.FontFamily;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.ui.ColorHelper;
import app.ui.CustomTypefaceSpan;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui.FormFieldUtils;
import app.ui.LinkTouchMovementMethod;
import app.ui.ActionMovementMethod;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.calendar.SelectionHolder;

import app.screens.ScreenCallbacks;

import java.util.ArrayList;
import java.util.List;

public class FormTextLabelTextView extends TextView implements FieldWidget {
    private boolean bold;
    /**
     * Label text without the helper suffix, capitalised if required. getText returns this rather
     * than the displayed text.
     */
    private CharSequence displayText = "";
    private boolean capitalizeText;
    private Field2 field;
    /**
     * Fallback colour, replaced in applyFont by the field's named colour. It is also the base for
     * link spans and the darker pressed shade.
     */
    private int textColor = Color.BLACK;
    private Context context;
    private ScreenCallbacks linkHandler;
    private CharSequence helperText;

    /**
     * True only when a screen reader is on and the field has a title and at least one link. Span
     * handlers check this and stay inactive so links go through the click listener or context
     * menu.
     */
    public boolean isLinkClickable() {
        if (SdkCore.isScreenReaderEnabled()) {
            return (field != null && field.title != null && (field.links != null && field.links.size() > 0));
        }
        return false;
    }

    /**
     * Re-sets the stored text so setText rebuilds "label (helper)". An empty label keeps the
     * helper unshown until text arrives.
     */
    public void setHelperText(CharSequence text) {
        helperText = text;
        if (!TextUtils.isEmpty(displayText)) {
            setText(displayText);
        }
    }

    public CharSequence getHelperText() {
        return helperText;
    }

    public FormTextLabelTextView(Context context) {
        super(context);

        this.context = context;

        applyFont();
        // field is still null at this point in this constructor, so the delegate receives null.
        ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility2(this, field));
    }

    public FormTextLabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility2(this, field));
    }

    /**
     * Binds the label to field2 and makes field2.view point back to this view. It reads bold and
     * capitalisation before the first setText so they apply to the title.
     */
    public FormTextLabelTextView(Context context, Field2 field2) {
        super(context);
        
        this.context = context;
        
        field = field2;
        field2.view = this;
        if (field.params.contains("TDFieldOptionBold")) {
            bold = true;
        }

        applyFont();
        readOptions();
        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        int margin = 0;
        // Footer fields get no horizontal margin. Others use the field margin on both sides.
        if (!field.isFooter()) {
            margin = context.getResources().getDimensionPixelSize(DimenIds.fieldHorizontalMargin);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(margin, 0, margin, 0);
        setLayoutParams(lp);

        // Single-line and same-line fields replace the LinearLayout params just set with
        // RelativeLayout params.
        applyLayoutParams();
        
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A field click action takes precedence. Otherwise the first link opens only when
                // the screen reader path is active and the title matches a link.
                if (field.clickActionListener != null) {
                    field.clickActionListener.onAction(field);
                    return;
                }
                if (isLinkClickable() && FormFieldUtils.hasMatchingTitleLink(field) && linkHandler != null) {
                    linkHandler.showMessage(field.links.get(0).url);
                }
            }
        });

        if (field.params.contains("TDFieldOptionMarkdown")) {
            SdkUtils.renderMarkdown(context, this, field.title);
        } else if (field.params.contains("TDFieldOptionHTML")) {
            setText(Html.fromHtml(field.title));
        } else {
            setText(field.title);
        }

        setFocusable(FormFieldUtils.hasActionableContent(field));
    
        setBackgroundResource(DrawableIds.selectableBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }

        ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility2(this, field));
    }

    /**
     * Runs the field constructor and then renders the title again, because the link branches in
     * applyLinks need linkHandler, which is only set here. Linked text from bindLinkedText then
     * replaces displayText.
     */
    public FormTextLabelTextView(BaseActivity activity, Field2 field2, ScreenCallbacks linkListener) {
        this(activity, field2);
        linkHandler = linkListener;

        if (field2.params.contains("TDFieldOptionMarkdown")) {
            SdkUtils.renderMarkdown(activity, this, field.title);
        } else if (field.params.contains("TDFieldOptionHTML")) {
            setText(Html.fromHtml(field.title));
        } else {
            setText(field.title);
        }

        if (field2.links.size() > 0) {
            displayText = SdkUtils.bindLinkedText(field2, this, textColor, linkListener, activity);
        }

        applyLayoutParams();
    }

    /**
     * With a screen reader on, this replaces the menu with the field's links plus a Close item. It
     * casts the context to BaseActivity, so this path needs that context.
     */
    @Override protected void onCreateContextMenu(ContextMenu menu) {
        if (!SdkCore.isScreenReaderEnabled()) {
            super.onCreateContextMenu(menu);
            return;
        }

        if (field.links.size() > 0) {
            BaseActivity activity = (BaseActivity) context;
            activity.ignoreTouches = true;
            activity.refreshScreen();

            menu.clear();

            List<Link> links = new ArrayList<>();
            for (Link link : field.links) {
                if (!link.url.equals("http://bold")) {
                    links.add(link);
                }
            }

            if (!links.isEmpty()) {
                menu.setHeaderTitle(SdkCore.sessionListener.getLocalizedString("Links"));
                for (Link link : links) {
                    MenuItem menuItem = menu.add(link.string);
                    menuItem.setOnMenuItemClickListener(item -> onMenuLinkSelected(link, item));
                }
                MenuItem menuItem = menu.add(SdkCore.sessionListener.getLocalizedString("Close"));
                menuItem.setOnMenuItemClickListener(item -> closeMenu(menu, item));
            }
            announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Links menu open"));
        }
        super.onCreateContextMenu(menu);
    }

    private boolean onMenuLinkSelected(Link link, MenuItem item) {
        // Needs linkHandler, which only the three-argument constructor sets.
        linkHandler.showMessage(link.url);
        return true;
    }

    private static boolean closeMenu(ContextMenu menu, MenuItem item) {
        menu.close();
        return true;
    }

    /**
     * A label holds no value, so clearing and setting values do nothing and getFieldValue returns
     * null.
     */
    @Override
    public void clearValue() {

    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(DimenIds.fieldBottomMargin);
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void refreshLayout() {
        refreshFont();
    }

    /**
     * Decides whether this view takes touch events. A click action, links or a screen-reader link
     * each qualify, as does one of the listed parents or a label container with the matching id.
     * Otherwise events pass to the parent.
     */
    private boolean shouldConsumeTouch() {
        if (field != null && field.clickActionListener != null) return true;
        
        if (isLinkClickable()) {
            return true;
        }
    
        if (field != null && field.links.size() > 0) {
            return true;
        }
        
        if (getParent() instanceof FormFieldView2) {
            return true;
        }

        if (getParent() instanceof FormTextPairView) {
            return true;
        }

        if (getParent() instanceof FormLabelView) {
            return true;
        }

        if (getParent() instanceof FooterIconButton) {
            return true;
        }

        if (getParent() instanceof SelectionHolder) {
            return true;
        }

        if (getParent() instanceof RelativeLayout && ((RelativeLayout)getParent()).getId() == ViewIds.relativeLabelContainer) {
            return true;
        }

        if (getParent() instanceof LinearLayout && ((LinearLayout) getParent()).getId() == ViewIds.linearLabelContainer) {
            return true;
        }

        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (!shouldConsumeTouch()) {
            return false;
        }

        // Fields with links, or without a click action, use TextView's own handling so link spans
        // receive the touch.
        if (field != null && (field.links.size() > 0 || field.clickActionListener == null)) {
            return super.onTouchEvent(event);
        }

        if (getParent() instanceof FormFieldView2) {
            return super.onTouchEvent(event);
        }

        if (getParent() instanceof FormTextPairView) {
            return super.onTouchEvent(event);
        }

        if (getParent() instanceof RelativeLayout && ((RelativeLayout) getParent()).getId() == ViewIds.relativeLabelContainer) {
            return super.onTouchEvent(event);
        }

        // Manual press feedback: a darker shade while down or moving, and the base colour on up or
        // cancel.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            setTextColor(textColor);
        } else {
            setTextColor(ColorHelper.getDarkerShade(textColor));
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
        }
        
        // The event is also forwarded so a FormLabelView or FooterIconButton parent shows its own
        // press state.
        if (getParent() instanceof FormLabelView) {
            ((FormLabelView) getParent()).handleTouch(event, false);
        } else if(getParent() instanceof FooterIconButton){
            ((FooterIconButton)getParent()).onTouchEvent(event);   
        }

        return true;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    @Override public void setLayerType(int layerType, Paint paint) {
        // Markdown fields ignore layer type changes. This reads field, so it needs a non-null
        // field.
        if (field.params.contains("TDFieldOptionMarkdown")) {
            return;
        }
        super.setLayerType(layerType, paint);
    }

    @Override
    public CharSequence getText() {
        return displayText;
    }

    /**
     * Example: text "Email" with helper "optional" shows "Email (optional)" while displayText
     * stays "Email". Links and font are reapplied after each change.
     */
    @Override public void setText(CharSequence text, BufferType type) {
        if (!TextUtils.isEmpty(text)) {
            if (capitalizeText) {
                text = text.toString().toUpperCase();
            }
            displayText = text;
            if (!TextUtils.isEmpty(helperText)) {
                text = TextUtils.concat(displayText, " (", helperText, ")");
            } else {
                text = displayText;
            }
        } else {
            displayText = text;
        }
        super.setText(text, type);
        applyLinks();
        applyFont();
    }

    public void refreshSpans() {
        applyLinks();
    }

    /**
     * Returns the text actually shown, including the helper suffix and spans.
     */
    public CharSequence getFullText() {
        return super.getText();
    }

    /**
     * Rebuilds link spans over the displayed text. The super.setText calls go to TextView
     * directly, so this override and the helper concatenation are not re-entered.
     */
    private void applyLinks() {
        if (displayText == null)  {
            return;
        }

        SpannableString sstring = new SpannableString(getFullText());

        if (sstring.toString().length() == 0) {
            return;
        }

        if (field != null && field.links != null) {
            for (final Link link : field.links) {
                if (link.url == null) {
                    continue;
                }
                // Bold markers give the first occurrence of the link string the bold body
                // typeface, with no click handling.
                if (link.url.equals("http://bold") && field.title.contains(link.string)) {
                    setMovementMethod(LinkMovementMethod.getInstance());
                    int start = sstring.toString().indexOf(link.string);
                    if (start != -1) {
                        sstring.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface()), start, start + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (link.url.startsWith("http://gardafen/action/call") || link.url.startsWith("http://gardafen/action/screen")) {
                    setMovementMethod(ActionMovementMethod.getInstance());
                    // Action links reset the text to displayText and return early. This drops the
                    // spans built so far and the letter spacing below.
                    if (displayText != null) {
                        super.setText(displayText, BufferType.SPANNABLE);
                        return;
                    }
                } else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && linkHandler != null && field.links.size() == 1) {
                    setMovementMethod(new LinkTouchMovementMethod());
                    sstring = new SpannableString(link.string);
                    ColoredLinkSpan clickSpan = new ColoredLinkSpan(textColor) {
                        @Override public void onClick(View view) {
                            if (!isLinkClickable()) {
                                linkHandler.showMessage(link.url);
                            }
                        }
                    };
                    int start = sstring.toString().indexOf(link.string);
                    sstring.setSpan(clickSpan, start, start + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (link.field != null && linkHandler != null) {
                    // Other links are spanned at their first occurrence only, and only when the
                    // title contains the link string.
                    if (field.title.contains(link.string)) {
                        setMovementMethod(new LinkTouchMovementMethod());
                        final int color = textColor;
                        ColoredLinkSpan clickSpan = new ColoredLinkSpan(color) {
                            @Override public void onClick(View view) {
                                if (!isLinkClickable()) {
                                    linkHandler.showMessage(link.url);
                                }
                            }
                        };
                        int start = sstring.toString().indexOf(link.string);
                        if (start != -1) {
                            sstring.setSpan(clickSpan, start, start + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }

        super.setText(sstring, BufferType.SPANNABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLetterSpacing(SdkUtils.getScaledTextSize(getContext()));
        }
    }

    /**
     * Needs a non-null field. With the right-align option, the label is pinned to the parent's
     * right edge.
     */
    private void applyLayoutParams() {
        if (field.params.contains("TDFieldOptionSingleLine")||field.params.contains("TDFieldOptionSameLine")) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (field.params.contains("TDFieldOptionRight")) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            setLayoutParams(rlp);
        }
    }

    /**
     * Applies colour first, then either the field's own font layout, which returns early and
     * ignores bold and size options, or a chosen body style.
     */
    private void applyFont() {
        if (field != null && !field.textColor.isEmpty()) {
            textColor = ColorHelper.getNamedColor(context, field.textColor);
        }
        setTextColor(textColor);

        if (FontFamily.hasFont(field)) {
            FieldTextStyler.applyLayout(this, field.layout);
            return;
        }

        FontStyle font = FontStyles.fieldBodyFont();
        // The pharmacy option takes precedence over the header options when both are present.
        if (field != null && field.params.contains("TDFieldOptionFontPharmacy")) {
            font = FontStyles.listCellSubtitleFont();
        } else if (field != null && (field.params.contains("TDFieldOptionFontHeader") || field.params.contains("TDFieldOptionFontMediumHeader"))) {
            font = FontStyles.fieldHeaderFont();
        }

        if (field != null && field.params.contains("TDFieldOptionLargeBody")) {
            font.withLargeBodySize(getContext());
        }

        if (bold) {
            font = font.inBold();
        }

        // When FontStyle.limitFontScale(field) holds, 1.2F is passed as an extra argument to
        // setFont.
        if (FontStyle.limitFontScale(field)) {
            FontStyle.setFont(this, font, 1.2F);
        } else {
            FontStyle.setFont(this, font);
        }
    }

    /**
     * Sets bold and capitalisation from the params. It must run before the title is set, because
     * setText reads capitalizeText.
     */
    private void readOptions() {
        for (String option : field.params) {
            if (option.equals("TDFieldOptionBold")) {
                bold = true;
            }
            if (option.equals("TDFieldOptionCapitalizeCharacters")) {
                capitalizeText = true;
            }
        }
    }

    private void refreshFont() {
        applyFont();
    }
}
