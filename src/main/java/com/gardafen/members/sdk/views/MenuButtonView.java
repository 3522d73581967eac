/*
 * Builds one tappable menu row for a Field2. The row is a RelativeLayout holding an optional
 * tinted icon, a title, a hidden left bar, an optional hidden new-message badge, and one or two
 * dividers. The constructor adds these children in a fixed order because the title's placement
 * depends on whether the icon was created. A tap hands the field to its clickActionListener, and
 * setActive shows or hides the left bar. sendAccessibilityEvent reads that bar and the badge text
 * to build a spoken announcement. As a FieldWidget it holds no value: clearValue and setFieldValue
 * do nothing, and getFieldValue returns null.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.ui.ViewUtils;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui2.AccessibilityViewKt;

public final class MenuButtonView extends RelativeLayout implements FieldWidget {
  public static String menuButtonType = "menuButton";

  private Context context;
  private Field2 field;
  private View separator;
  private TextView titleView;
  /**
   * The value -1 means no icon was added. addTitle checks this to choose between placing the title
   * right of the icon or at the plain horizontal margin.
   */
  private int iconId = -1;
  private ImageView icon;
  /**
   * Resolved once from field.color and shared by the icon's color filter and the left bar, so both
   * draw in the same color.
   */
  private int iconTint;

  /**
   * Stays null unless the field has TDFieldOptionNewMessageIndicator. Callers reach it through
   * getNewMessageIndicator, and sendAccessibilityEvent null-checks it.
   */
  private FormTextLabelTextView newMessageIndicator;

  /**
   * Kept as a field so refreshLayout can recompute height and margins on the same params object.
   */
  protected LinearLayout.LayoutParams defaultParams;

  public MenuButtonView(Context context, Field2 field) {
    super(context);

    this.context = context;
    this.field = field;
    field.view = this;

    // Must be resolved before addLeftBar and addIcon run, since both read iconTint.
    iconTint = ColorHelper.getNamedColor(context, field.color);

    defaultParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    applyLayoutParams();

    setBackgroundResource(DrawableIds.menuButtonBackground);

    // addIcon must run before addTitle, because addTitle reads the iconId that addIcon sets.
    addLeftBar();
    addIcon();
    addTitle();
    addNewMessageIndicator();

    // The top divider is added to every row, the bottom one only to a row marked last. A run of
    // rows therefore gets one line between neighbours plus a closing line under the final row.
    addView(createDivider(RelativeLayout.ALIGN_PARENT_TOP));

    if (field.params.contains("TDFieldOptionIsLast")) {
      addView(createDivider(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is read at click time rather than at construction, so a listener assigned
        // to the field later is still used.
        OnActionListener listener = field.clickActionListener;

        if (listener != null) {
          listener.onAction(field);
        }
      }
    });

    AccessibilityViewKt.setButtonRole(this);
  }

  private void applyLayoutParams() {
    // Replaces the WRAP_CONTENT height from the constructor with a fixed dimension.
    defaultParams.height = getResources().getDimensionPixelSize(ColorRes2.menuButtonHeight);

    // Each padding side is a multiple of SdkCore.defaultFontSize, rounded to pixels, and
    // field.topMargin is added unscaled to the top only. For example, padding.top 0.5 with font
    // size 16 and topMargin 4 gives 8 + 4 = 12 px.
    defaultParams.setMargins(Math.round(field.padding.left * SdkCore.defaultFontSize),
        Math.round(field.padding.top * SdkCore.defaultFontSize) + field.topMargin,
        Math.round(field.padding.right * SdkCore.defaultFontSize),
        Math.round(field.padding.bottom * SdkCore.defaultFontSize));

    setLayoutParams(defaultParams);
  }

  /**
   * Builds the row and inserts it into the parent at pos. Field margins are applied only when the
   * parent is a ConstraintLayout, and the method returns true in every case.
   */
  public static boolean create(Context context, ViewGroup parent, Field2 field, int pos) {
    MenuButtonView menuButtonView = new MenuButtonView(context, field);
    FieldLayoutBuilder.Companion.addFieldView(menuButtonView, parent, pos);

    if (parent instanceof ConstraintLayout) {
      FieldLayoutBuilder.Companion.applyFieldMargins(context, field);
    }

    return true;
  }

  /**
   * The constraint argument is a RelativeLayout rule such as ALIGN_PARENT_TOP. The divider spans
   * the full width, inset by the horizontal margin on both sides.
   */
  private View createDivider(int constraint) {
    View divider = new View(context);
    divider.setBackgroundColor(getResources().getColor(ColorRes.dividerColor));

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(ColorRes2.dividerHeight));

    layoutParams.leftMargin = layoutParams.rightMargin = getResources().getDimensionPixelSize(ColorRes2.menuButtonHorizontalMargin);
    layoutParams.addRule(constraint);

    divider.setLayoutParams(layoutParams);

    return divider;
  }

  private void addIcon() {
    int imageId = ViewUtils.getDrawableId(context, field.image);

    // A value of 0 means the image name did not resolve. No icon is created and iconId stays -1.
    if (imageId == 0) {
      return;
    }

    icon = new ImageView(context);

    icon.setImageResource(imageId);
    icon.setColorFilter(iconTint);

    float density = getResources().getDisplayMetrics().density;

    // The icon is a 25dp square; at density 2.0 that gives Math.round(50.0) = 50 px per side.
    int size = Math.round(25 * density);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
    layoutParams.leftMargin = getResources().getDimensionPixelSize(ColorRes2.menuButtonHorizontalMargin);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

    icon.setLayoutParams(layoutParams);

    // A generated id is needed so the title's RIGHT_OF rule can reference the icon.
    iconId = View.generateViewId();
    icon.setId(iconId);

    addView(icon);
  }

  private void addTitle() {
    titleView = new TextView(context);

    if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
      titleView.setText(field.title.toUpperCase());
    } else {
      titleView.setText(field.title);
    }

    applyFont();

    titleView.setTextColor(Color.BLACK);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

    if (iconId != -1) {
      // Leaves a 12dp gap after the icon, for example 36 px at density 3.0.
      layoutParams.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, iconId);
    } else {
      layoutParams.leftMargin = getResources().getDimensionPixelSize(ColorRes2.menuButtonHorizontalMargin);
    }

    titleView.setLayoutParams(layoutParams);

    // setLetterSpacing exists only from API 21 on, so older devices keep default spacing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      titleView.setLetterSpacing(SdkUtils.getScaledTextSize(getContext()));
    }

    addView(titleView);
  }

  private void addLeftBar() {
    separator = new View(context);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        getResources().getDimensionPixelSize(ColorRes2.menuButtonBarWidth), LayoutParams.MATCH_PARENT);

    // Inset top and bottom by the divider height so the bar sits between the dividers rather than
    // over them.
    layoutParams.topMargin = layoutParams.bottomMargin =
        getResources().getDimensionPixelSize(ColorRes2.dividerHeight);

    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    separator.setLayoutParams(layoutParams);
    separator.setBackgroundColor(iconTint);

    // Kept hidden until setActive(true). sendAccessibilityEvent treats a visible bar as the
    // selected state.
    separator.setVisibility(View.INVISIBLE);
    addView(separator);
  }

  private void addNewMessageIndicator() {
    if (!field.params.contains("TDFieldOptionNewMessageIndicator")) {
      return;
    }

    newMessageIndicator = new FormTextLabelTextView(context);

    int size = getResources().getDimensionPixelSize(ColorRes2.newMessageIndicatorSize);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    layoutParams.rightMargin = getResources().getDimensionPixelSize(ColorRes2.newMessageIndicatorMargin);
    newMessageIndicator.setLayoutParams(layoutParams);

    newMessageIndicator.setBackgroundResource(DrawableIds.newMessageBackground);
    // Starts GONE. Callers show it and set its text through getNewMessageIndicator.
    newMessageIndicator.setVisibility(View.GONE);
    newMessageIndicator.setGravity(Gravity.CENTER);

    addView(newMessageIndicator);
  }

  private void applyFont() {
    FontStyle.setFont(titleView, FontStyles.cellToActionButtonFont());
  }

  @Override
  public void refreshLayout() {
    // Re-applies the font and recomputes height and margins, picking up a changed
    // SdkCore.defaultFontSize.
    applyFont();

    applyLayoutParams();
  }

  @Override
  public Field2 getField() {
    return field;
  }

  public FormTextLabelTextView getNewMessageIndicator() {
    return newMessageIndicator;
  }

  @Override
  public void clearValue() {
  }

  @Override
  public void setFieldValue(Object value) {

  }

  @Override
  public Object getFieldValue() {
    return null;
  }

  @Override
  public int getBottomMargin() {
    return 0;
  }

  @Override
  public void sendAccessibilityEvent(int eventType) {
    // Only the accessibility-focus event, sent while a screen reader is on and SdkCore.isReady is
    // false, is replaced by a custom announcement, and super is then skipped. Every other event
    // passes through to super.
    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && SdkCore.isScreenReaderEnabled() && !SdkCore.isReady) {
      if (!SdkCore.isReady && SdkCore.isScreenReaderEnabled()) {
        String currentLabel = field.title.toUpperCase();
        String messageStatus = "";

        // A message status is added only when the badge's content description contains "unread".
        // Its text is then parsed as a count.
        if (newMessageIndicator != null
            && newMessageIndicator.getContentDescription() != null
            && newMessageIndicator.getContentDescription().toString().contains("unread")) {
          // The value -1 marks badge text that failed to parse, which selects the generic "New
          // messages." phrase.
          int unreadMessages = -1;

          try {
            unreadMessages = Integer.parseInt(newMessageIndicator.getText().toString());
          } catch (NumberFormatException e) {
          }

          if (unreadMessages != -1) {
            // Counts below 2 use the singular phrase. Text "3" instead fills the plural template
            // with 3.
            if (unreadMessages < 2) {
              messageStatus = "\n" + SdkCore.sessionListener.getLocalizedString("1 unread message.") + " ";
            } else {
              messageStatus = "\n" + SdkCore.sessionListener.getLocalizedString("%s unread messages.", unreadMessages) + " ";
            }
          } else {
            messageStatus = "\n" + SdkCore.sessionListener.getLocalizedString("New messages.") + " ";
          }
        }

        String randomSentence = "";

        // A visible left bar means the row is active, so the announcement says "Selected." and
        // offers "Double tap to return." instead of "Double tap to activate.".
        if (separator.getVisibility() == View.VISIBLE) {
          randomSentence =
              SdkCore.sessionListener.getLocalizedString("%s button.", currentLabel) + " " + SdkCore.sessionListener.getLocalizedString("Selected.") + " " + messageStatus + SdkCore.sessionListener.getLocalizedString("Double tap to return.");
        } else {
          randomSentence =
              SdkCore.sessionListener.getLocalizedString("%s button.", currentLabel) + " " + messageStatus + SdkCore.sessionListener.getLocalizedString("Double tap to activate.");
        }

        announceForAccessibility(randomSentence);
      }

      return;
    }

    super.sendAccessibilityEvent(eventType);
  }

  /**
   * Drives the selected state that the spoken announcement reports.
   */
  public void setActive(boolean active) {
    separator.setVisibility(active ? VISIBLE : INVISIBLE);
  }

}
