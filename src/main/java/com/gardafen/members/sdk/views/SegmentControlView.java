/*
 * Shows a row of equal-width tappable text segments, one per field option, and tracks a single
 * selected option. Tapping a segment restyles every child so that only that segment shows the
 * field's color, records the matching option, and then notifies the optional listener.
 * getFieldValue returns the selected option's value, or null when nothing is selected. The
 * selection changes only through taps, because setFieldValue and clearValue do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.fieldfactory.FieldLayoutBuilder;
import app.res.ColorRes;
import res.DimenRes;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;

public final class SegmentControlView extends LinearLayout implements FieldWidget {

   public static String SEGMENT_TYPE = "segmentControlField";
   private FieldOption selectedOption;
   private Field2 field;
   private Context context;
   private OnSelectionChangeListener selectionListener;

   public interface OnSelectionChangeListener {
      void onSelectionChanged();
   }

   public SegmentControlView(Context context, Field2 field) {
      super(context);
      this.field = field;
      this.context = context;
      field.view = this;

      float density = getResources().getDisplayMetrics().density;
      // This overwrites any earlier field.topMargin with 10dp, for example 20px at density 2.
      field.topMargin = Math.round(10 * density);

      int horizontalMargin = getResources().getDimensionPixelSize(DimenRes.fieldSideMargin);
      if (field.isFooter()) {
         horizontalMargin = 0;
      }

      // The weight sum equals the option count, and each segment has weight 1, so four options
      // give each segment a quarter of the width.
      setWeightSum(field.options.size());

      LinearLayout.LayoutParams segmentLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(30 * density));
      // The top margin stacks the scaled padding.top on top of the 10dp topMargin. Footer fields
      // have no side margin.
      segmentLayout.setMargins(horizontalMargin, Math.round(field.padding.top * density) + field.topMargin,
              horizontalMargin, Math.round(field.padding.bottom * density));
      setLayoutParams(segmentLayout);

      for (int i = 0; i < field.options.size(); i++) {
         final FieldOption option = field.options.get(i);
         final int index = i;

         TextView optionButton = new TextView(context);
         LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
         buttonParams.weight = 1.0f;
         optionButton.setLayoutParams(buttonParams);
         optionButton.setGravity(Gravity.CENTER);

         setTextSize(optionButton);
         optionButton.setTextColor(Color.WHITE);
         optionButton.setText(option.text);
         optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               selectOption(index);
            }
         });

         // When several options are flagged as selected, each of them is styled as selected, but
         // selectedOption ends up holding the last one.
         if (option.selected) {
            selectedOption = option;
            applySelectionStyle(optionButton, true);
         } else {
            applySelectionStyle(optionButton, false);
         }

         addView(optionButton);
      }
   }

   /**
    * Margins are applied afterwards only when the parent is a ConstraintLayout; other parents keep
    * the margins set in the constructor.
    */
   public static boolean create(Context context, ViewGroup parentView, Field2 field, int fieldIndex) {
      SegmentControlView segmentControl = new SegmentControlView(context, field);
      FieldLayoutBuilder.Companion.addFieldView(segmentControl, parentView, fieldIndex);
      if (parentView instanceof ConstraintLayout) {
         FieldLayoutBuilder.Companion.applyFieldMargins(context, field);
      }
      return true;
   }

   /**
    * Child i corresponds to option i because the constructor adds exactly one child per option, in
    * order. The listener runs after selectedOption is updated, so it can read the new value
    * through getFieldValue.
    */
   private void selectOption(int index) {
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         applySelectionStyle(child, i == index);
      }

      this.selectedOption = field.options.get(index);
      if (selectionListener != null) {
         selectionListener.onSelectionChanged();
      }
   }

   private void applySelectionStyle(View view, boolean selected) {
      int defaultColor = getResources().getColor(ColorRes.colorDefault);
      // Selected segments use the field's named color, and unselected ones use the default color
      // resource.
      int backgroundColor = selected ? ColorHelper.getNamedColor(context, field.color) : defaultColor;
      ColorHelper.setRoundedBackground(view, backgroundColor, false);
   }

   private void setTextSize(TextView textView) {
      // Applies the segment font style, which sets the text size.
      FontStyle.setFont(textView, FontStyles.cellToActionButtonFont());
   }

   @Override
   public void refreshLayout() {
      // Reapplies the font to every segment after a style change; the selection colors are left
      // unchanged.
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         if (child instanceof TextView) {
            setTextSize((TextView) child);
         }
      }
   }

   @Override
   public int getBottomMargin() {
      return getResources().getDimensionPixelSize(DimenRes.segmentBottomMargin);
   }

   @Override
   public Field2 getField() {
      return field;
   }

   public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
      this.selectionListener = listener;
   }

   @Override
   public void clearValue() {
   }

   @Override
   public void setFieldValue(Object value) {
   }

   @Override
   public String getFieldValue() {
      if (selectedOption == null) {
         return null;
      }
      return selectedOption.value;
   }
}
