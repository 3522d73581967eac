/*
 * Builds a form-field row as a RelativeLayout with a label, optional arrow, and top and bottom
 * divider lines; concrete subclasses supply the value accessors. Subclasses assemble the row by
 * calling addTopDivider, addLabel and addBottomDivider, and addLabel must run before
 * addBottomDivider because the bottom divider anchors to the label's id. Focus changes recolor
 * both dividers through setHighlighted, so both dividers must exist before the view can take
 * focus. applyMargins turns the field's dp padding and option flags into LinearLayout margins, and
 * it also writes field.topMargin.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.AssetRes;
import app.res.ColorRes;
import res.DimenRes;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;

public abstract class BaseFieldView extends RelativeLayout implements FieldWidget {

   protected View topDivider;
   protected View bottomDivider;
   protected TextView labelView;
   protected float density;
   protected MainActivity activity;
   protected Field2 field;
   public ImageView arrowView;

   /**
    * Links the field back to this view through field.view and caches the screen density that every
    * later dp-to-px conversion here uses.
    */
   public BaseFieldView(MainActivity activity, Field2 field) {
      super(activity);
      this.density = activity.getResources().getDisplayMetrics().density;
      this.activity = activity;
      this.field = field;
      field.view = this;
      if (android.os.Build.VERSION.SDK_INT >= 26) {
         this.setDefaultFocusHighlightEnabled(false);
      }
      this.setBackgroundResource(DrawableIds.itemBackground);
   }

   private void applyLabelFont() {
      FontStyle.setFont(this.labelView, FontStyles.fieldBodyFont());
   }

   /**
    * Needs labelView to be set already, otherwise reading the label id throws a
    * NullPointerException.
    */
   protected void addBottomDivider() {
      this.bottomDivider = new View(this.activity);
      this.bottomDivider.setId(AssetRes.bottomDivider);
      RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelOffset(DimenRes.dividerHeight));
      // Rule 8 is RelativeLayout.ALIGN_BOTTOM, so the divider sits over the bottom edge of the
      // label and not below the whole row.
      dividerParams.addRule(8, this.labelView.getId());
      this.bottomDivider.setLayoutParams(dividerParams);
      this.bottomDivider.setBackgroundColor(this.getResources().getColor(ColorRes.colorDefault));
      this.addView(this.bottomDivider);
   }

   /**
    * The label is placed left of the arrow only when arrowView was created and given an id before
    * this call; otherwise it gets a fixed right margin instead.
    */
   protected void addLabel() {
      this.labelView = new TextView(this.activity);
      this.labelView.setMinimumHeight(this.activity.dimenPx(DimenRes.labelMinHeight));
      RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Rule 9 is ALIGN_PARENT_LEFT, and rule 0 below is LEFT_OF.
      labelParams.addRule(9);

      if (this.arrowView != null) {
         labelParams.addRule(0, this.arrowView.getId());
      } else {
         // 20dp in pixels, for example 60px at density 3.
         labelParams.rightMargin = Math.round(20 * this.density);
      }

      int padding = this.getResources().getDimensionPixelSize(DimenRes.labelPadding);
      this.labelView.setPadding(padding, padding, padding, padding);
      this.labelView.setEllipsize(TextUtils.TruncateAt.END);
      this.labelView.setId(AssetRes.label);
      this.labelView.setLayoutParams(labelParams);
      this.applyLabelFont();
      this.labelView.setTextColor(Color.BLACK);
      // 16 is Gravity.CENTER_VERTICAL, which centres the text within the label's minimum height.
      this.labelView.setGravity(16);
      if (android.os.Build.VERSION.SDK_INT >= 21) {
         float textSize = SdkUtils.getScaledTextSize(this.getContext());
         this.labelView.setLetterSpacing(textSize);
      }

      this.addView(this.labelView);
   }

   @Override
   public void refreshLayout() {
      this.applyLabelFont();
   }

   protected void addTopDivider() {
      // No id is set because no other view anchors to the top divider.
      this.topDivider = new View(this.activity);
      RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelOffset(DimenRes.dividerHeight));
      this.topDivider.setLayoutParams(dividerParams);
      this.topDivider.setBackgroundColor(this.getResources().getColor(ColorRes.colorDefault));
      this.addView(this.topDivider);
   }

   /**
    * A highlighted divider takes the screen's bar color, or the default bar color resource when
    * the field or its screen is null; an unhighlighted divider always uses the default divider
    * color.
    */
   protected int dividerColor(boolean highlighted) {
      if (highlighted) {
         if (this.field == null || this.field.screen == null) {
            return this.getResources().getColor(ColorRes.colorBar);
         } else {
            return ColorHelper.getNamedColor(this.activity, this.field.screen.barColor);
         }
      } else {
         return this.getResources().getColor(ColorRes.colorDefault);
      }
   }

   /**
    * Option flags are applied in order, so a footer's zero side margin wins over the doubled
    * indent. Example: fieldSideMargin 16px with indent gives 32, plus padding.left 4 at density 2
    * gives a left margin of 40px.
    */
   protected void applyMargins() {
      int leftRightMargin = this.getResources().getDimensionPixelSize(DimenRes.fieldSideMargin);
      // The divider height is subtracted from the bottom margin. For example, padding.bottom 8 at
      // density 2 with a 2px divider gives 14px.
      int bottomMargin = Math.round(this.field.padding.bottom * this.density) - this.getResources().getDimensionPixelSize(DimenRes.dividerHeight);

      if (this.field.params.contains("TDFieldOptionIndent")) {
         leftRightMargin *= 2;
      }

      if (this.field.isFooter()) {
         leftRightMargin = 0;
      }

      // A conditional switch overwrites field.topMargin, which feeds marginTop below, and replaces
      // the padding-based bottom margin entirely.
      if (this.field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
         if (!this.field.params.contains("TDFieldOptionDropdownFirst")) {
            this.field.topMargin = 0;
         } else {
            this.field.topMargin = this.getResources().getDimensionPixelSize(DimenRes.switchMargin);
         }
         bottomMargin = this.getResources().getDimensionPixelSize(DimenRes.switchMargin);
      }

      LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      int marginLeft = leftRightMargin + Math.round(this.field.padding.left * this.density);
      int marginTop = Math.round(this.field.padding.top * this.density) + this.field.topMargin;
      int marginRight = leftRightMargin + Math.round(this.field.padding.right * this.density);
      viewParams.setMargins(marginLeft, marginTop, marginRight, bottomMargin);
      this.setLayoutParams(viewParams);
   }

   @Override
   public int getBottomMargin() {
      return this.field.params.contains("TDFieldOptionIsLast")
              ? this.getResources().getDimensionPixelSize(DimenRes.lastFieldBottomMargin)
              : 0;
   }

   @Override
   public abstract Object getFieldValue();

   @Override
   public Field2 getField() {
      return this.field;
   }

   @Override
   public abstract void setFieldValue(Object value);

   @Override
   protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      if (!gainFocus) {
         this.setHighlighted(false);
      } else if (!this.isInTouchMode()) {
         this.setHighlighted(true);
      }
   }

   /**
    * Dereferences both dividers, so addTopDivider and addBottomDivider must have run first.
    */
   protected void setHighlighted(boolean highlighted) {
      int color = this.dividerColor(highlighted);
      this.topDivider.setBackgroundColor(color);
      this.bottomDivider.setBackgroundColor(color);
   }
}
