/*
 * Shows a read-only field as a vertical list of bullet items, one per option, with an optional
 * title above them. The constructor applies the bold, numbering and text-color flags to each item.
 * refreshLayout later reapplies fonts and item spacing. create adds the list to its parent
 * container through FieldLayoutBuilder and then applies the field's margins. The value methods do
 * nothing and return null, because the list holds no input.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.fieldfactory.FieldLayoutBuilder;
import res.DimenRes;
import app.screens.ScreenCallbacks;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;

import java.util.ArrayList;
import java.util.Iterator;

public final class OptionListView extends LinearLayout implements FieldWidget {

   public static String LIST_TYPE = "list";
   private LinearLayout.LayoutParams listParams;
   private Field2 field;
   private ArrayList optionViews;
   private FormTextLabelTextView titleView;

   /**
    * field is assigned before applyMargins because the margins read field.padding.
    */
   public OptionListView(BaseActivity activity, Field2 field, ScreenCallbacks screenCallbacks) {
      super(activity);
      this.optionViews = new ArrayList();
      this.field = field;
      field.view = this;
      this.setOrientation(LinearLayout.VERTICAL);
      this.listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      this.applyMargins();

      // The title view is created only for a non-empty title, so refreshLayout must handle a null
      // titleView.
      if (!field.title.isEmpty()) {
         this.titleView = new FormTextLabelTextView(activity);
         this.addView(this.titleView);
         this.titleView.setText(field.title);
         if (!field.textColor.isEmpty()) {
            this.titleView.setTextColor(ColorHelper.getNamedColor(activity, field.textColor));
         }
      }

      Iterator options = field.options.iterator();

      while (options.hasNext()) {
         FieldOption option = (FieldOption) options.next();
         BulletLabelView bulletView = new BulletLabelView(activity, option, screenCallbacks);

         if (field.params.contains("TDFieldOptionBold")) {
            FontStyle.setFont(bulletView.textView, FontStyles.boldFont());
            bulletView.updateLayout();
         }

         if (field.params.contains("TDFieldOptionNumber")) {
            // Numbers start at 1 from the option's list position. For example, the third option
            // shows "3.".
            bulletView.bulletView.setText(String.format("%d.", field.options.indexOf(option) + 1));
            bulletView.updateLayout();
         }

         if (!field.textColor.isEmpty()) {
            bulletView.bulletView.setTextColor(ColorHelper.getNamedColor(activity, field.textColor));
            bulletView.textView.setTextColor(ColorHelper.getNamedColor(activity, field.textColor));
         }

         // The spacing is set as each item's top margin after it is added, so the first item also
         // gets the gap below the title.
         this.addView(bulletView);
         ((LinearLayout.LayoutParams) bulletView.getLayoutParams()).topMargin =
                 this.getResources().getDimensionPixelSize(DimenRes.listItemSpacing);
         this.optionViews.add(bulletView);
      }
   }

   /**
    * Converts the field's dp padding with SdkCore.density and adds the side margin on the left and
    * right. Example: side margin 48px and padding.left 5 at density 3 give 63px. The top and
    * bottom margins come from padding alone.
    */
   private void applyMargins() {
      // Calculate horizontal margin
      int horizontalMargin = this.getResources().getDimensionPixelSize(DimenRes.fieldSideMargin);

      // Set margins for list layout
      this.listParams.setMargins(
              horizontalMargin + Math.round(SdkCore.density * this.field.padding.left),
              Math.round(SdkCore.density * this.field.padding.top),
              horizontalMargin + Math.round(SdkCore.density * this.field.padding.right),
              Math.round(SdkCore.density * this.field.padding.bottom)
      );

      this.setLayoutParams(this.listParams);
   }

   /**
    * Always returns true once the view is inserted at the given index.
    */
   public static boolean create(BaseActivity activity, ViewGroup parentContainer, Field2 field, int index, ScreenCallbacks screenCallbacks) {
      OptionListView optionList = new OptionListView(activity, field, screenCallbacks);
      FieldLayoutBuilder.Companion.addFieldView(optionList, parentContainer, index);
      FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);
      return true;
   }

   @Override
   public void refreshLayout() {
      // The bold flag takes precedence over the standard title font.
      if (this.titleView != null) {
         if (this.field.params.contains("TDFieldOptionBold")) {
            FontStyle.setFont(this.titleView, FontStyles.boldFont());
         } else {
            FontStyle.setFont(this.titleView, FontStyles.fieldTitleLabelFont());
         }
      }

      for (int i = 0; i < this.getChildCount(); i++) {
         View child = this.getChildAt(i);
         // The instanceof check skips the title view, which is also a child.
         if (child instanceof BulletLabelView) {
            BulletLabelView bulletView = (BulletLabelView) child;

            if (bulletView.textView != null) {
               if (this.field.params.contains("TDFieldOptionBold")) {
                  FontStyle.setFont(bulletView.textView, FontStyles.boldFont());
               } else {
                  // Without the bold flag, the item's text view reapplies its own font.
                  bulletView.textView.refreshLayout();
               }

               ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bulletView.getLayoutParams();
               // Reading the spacing again and reassigning the params makes the new value take
               // effect, and updateLayout follows the font change.
               layoutParams.topMargin = this.getResources().getDimensionPixelSize(DimenRes.listItemSpacing);
               bulletView.setLayoutParams(layoutParams);
               bulletView.updateLayout();
            }
         }
      }
   }

   @Override
   public int getBottomMargin() {
      // The bottom spacing comes from a fixed resource and does not depend on the field.
      return this.getResources().getDimensionPixelSize(DimenRes.listBottomMargin);
   }

   @Override
   public Field2 getField() {
      return this.field;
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
}
