/*
 * Extends a check cell into a growing list of free-text responses. Checking the cell opens the
 * first input, the add button appends another input only when all current ones validate, and
 * per-row remove buttons delete rows. Initial responses come from field.text split on "|", and
 * getFieldValue joins the inputs back with "|" under a key derived from field.name. With
 * TDFieldOptionIsFamilyHistory, each response row gets a sibling relationship dropdown, linked
 * through the row's relationshipFieldTag, and each value becomes "response/relationship". Rows are
 * stacked by explicit top margins computed from measured heights, so adding or removing a row must
 * keep those margins in step.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;

import accessibility.FormFieldAccessibility;

import accessibility.CheckAccessibilityDelegate;
import app.base.BaseScreen;
import app.fieldfactory.FieldLayoutBuilder;
import app.res.AssetRes;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui2.AccessibilityViewKt;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ResponseFieldsView extends CheckCellView {
  public static String cellType2 = "cellWithCheckMultiple";

  /**
   * Right margin applied to the add button each time updateAddButton anchors it.
   */
  private int addButtonRightMargin;
  private FormLabelView addButton;
  private View separator2;

  /**
   * Used as the right margin of each response input and the left margin of each relationship
   * dropdown, spacing the pair apart.
   */
  private int fieldMargin;

  /**
   * Holds the response inputs in visual order. Relationship dropdowns are not listed here and are
   * reached only through each row's relationshipFieldTag.
   */
  private List<FormFieldView2> fieldViews = new ArrayList<FormFieldView2>();

  private BaseScreen responseListener;

  public ResponseFieldsView(final MainActivity activity, final BaseScreen responseListener, final Field2 field) {
    super(activity, field);

    this.responseListener = responseListener;

    addButtonRightMargin = activity.dimenPx(ColorRes2.addButtonMargin);
    fieldMargin = activity.dimenPx(ColorRes2.responseFieldMargin);

    String currentLabel = SdkCore.sessionListener.getLocalizedString("Add new");

    // A synthetic Field2 describes the add button; clicking it runs addNewField.
    Field2 newFieldData = new Field2();
    newFieldData.params.add("TDFieldOptionBold");
    newFieldData.params.add("TDFieldOptionAdjustIcon");
    newFieldData.name = "addNewResponse";
    newFieldData.title = currentLabel;

    newFieldData.accessibilityLabel = formatAccessibilityLabel(currentLabel, field.title);
    newFieldData.type = "text";
    newFieldData.color = "green";
    newFieldData.image = "icn-add-white";

    newFieldData.clickActionListener = new OnActionListener() {
      @Override
      public void onAction(Field2 action) {
        addNewField();
      }
    };

    addButton = new FormLabelView(activity, newFieldData);
    // Hidden until updateAddButton finds at least one row.
    addButton.setVisibility(GONE);
    addView(addButton);

    // addSeparator first gives addButton its id, which separator2's BELOW rule depends on.
    addSeparator();

    // Runs after addButton is a child, because addField inserts each row at addButton's child
    // index so rows sit before the button.
    setUpResponseFields(field.text);

    // The initial responses have been turned into fields above
    field.text = "";

    updateLabel();

    // The cell itself becomes the accessibility node. The arrow and label are hidden from
    // accessibility and passed to CheckAccessibilityDelegate with the cell.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    arrowView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

    CheckAccessibilityDelegate accessibilityDelegate = new CheckAccessibilityDelegate(this, labelView, arrowView);

    ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
  }

  /**
   * A row tagged with a remove button just has that button shown again. Otherwise a remove button
   * is built in a right-aligned RelativeLayout inserted at the row's index 0, and the row's label
   * moves into that layout to share its line. A click on the button removes that row.
   */
  private void addRemoveButton(final FormFieldView2 fieldView) {
    if (fieldView.getTag(AssetRes.removeButtonTag) != null) {
      ((View) fieldView.getTag(AssetRes.removeButtonTag)).setVisibility(VISIBLE);
    } else {
      String deleteLabel = SdkCore.sessionListener.getLocalizedString("Remove");

      Field2 newFieldData = new Field2();
      newFieldData.params.add("TDFieldOptionBold");
      newFieldData.params.add("TDFieldOptionAdjustIcon");
      newFieldData.name = "remove_field";
      newFieldData.title = deleteLabel;


      newFieldData.accessibilityLabel = formatAccessibilityLabel(deleteLabel, fieldView.field.title);
      newFieldData.type = "text";
      newFieldData.color = "red";
      newFieldData.image = "icn-close-white";

      newFieldData.clickActionListener = new OnActionListener() {
        @Override
        public void onAction(Field2 action) {
          removeField(fieldView);
        }
      };

      FormLabelView deleteButton = new FormLabelView(activity, newFieldData);
      FontStyle.setFont(deleteButton.label, FontStyles.actionLabelFont());

      deleteButton.label.setLetterSpacing(0.01f);

      RelativeLayout buttonLayout = new RelativeLayout(activity);
      buttonLayout.setId(AssetRes.removeButtonLayout);

      LinearLayout.LayoutParams textLayoutParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      buttonLayout.setLayoutParams(textLayoutParams);

      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      deleteButton.setLayoutParams(layoutParams);

      buttonLayout.addView(deleteButton);

      fieldView.addView(buttonLayout, 0);
      fieldView.setTag(AssetRes.removeButtonTag, deleteButton);

      // Sets the remove button's accessibility traversal to come after its row.
      AccessibilityViewKt.updateAccessibilityInfo(deleteButton, ((viewData, accessibilityInfo) -> onFieldClicked(fieldView, viewData, accessibilityInfo)));

      if (fieldView.labelView != null) {
        fieldView.removeView(fieldView.labelView);
        buttonLayout.addView(fieldView.labelView);
      }
    }
  }

  /**
   * The relationship dropdown is a sibling inside this cell, not a child of the row, so it must be
   * removed separately. The index check skips a view that is already detached.
   */
  private void removeRelationshipLayout(final FormFieldView2 fieldView) {
    Object relationshipView = fieldView.getTag(AssetRes.relationshipFieldTag);

    if (relationshipView != null && relationshipView instanceof FormFieldView2) {
      FormFieldView2 relative = (FormFieldView2) relationshipView;

      if (indexOfChild(relative) != -1) {
        removeView(relative);
      }
    }
  }

  private void removeField(final FormFieldView2 fieldView) {
    SdkUtils.hideKeyboard(activity);

    // An index of -1 means the row is no longer a child. Layout work is skipped, but the list and
    // add button are still updated.
    int index = indexOfChild(fieldView);

    if (index != -1) {
      int fieldCount = getChildCount();

      // When the row is not the last child, every later child except addButton and separator2
      // moves up by the spacing plus this row's measured height. For example, spacing 8 and height
      // 56 move each later view up by 64 px; relationship dropdowns are children too, so they
      // shift with their rows.
      if (fieldCount - index != 1) {
        for (int i = index + 1; i < getChildCount(); i++) {
          View view = getChildAt(i);

          if (view == addButton || view == separator2) {
            continue;
          }

          RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
          currentParams.topMargin -= activity.dimenPx(ColorRes2.responseFieldSpacing) + fieldView.getMeasuredHeight();
        }
      }

      removeView(fieldView);

      removeRelationshipLayout(fieldView);

      // Moves focus to the add button, since the focused input may have been the one just removed.
      addButton.requestFocus();
    }

    if (fieldViews.contains(fieldView)) {
      fieldViews.remove(fieldView);
    }

    updateAddButton();

    // With one row left, its remove button is hidden, so a single response cannot be removed this
    // way.
    if (fieldViews.size() == 1) {
      FormLabelView deleteButton = (FormLabelView) fieldViews.get(0).getTag(AssetRes.removeButtonTag);
      if (deleteButton != null) {
        deleteButton.setVisibility(GONE);
      }
    }
  }

  private void addSeparator() {
    addButton.setId(AssetRes.addNewResponseButton);
    separator2 = new View(activity);

    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(ColorRes2.dividerHeight));
    layoutParams.addRule(RelativeLayout.BELOW, addButton.getId());

    separator2.setLayoutParams(layoutParams);

    separator2.setBackgroundColor(getResources().getColor(ColorRes.separatorColor));

    // Stays invisible until updateAddButton shows it for a field marked last.
    separator2.setVisibility(INVISIBLE);
    addView(separator2);
  }

  private void addNewField() {
    // No row is added while any existing input or relationship is invalid; validateFields has
    // already shown their errors.
    if (!validateFields()) {
      return;
    }

    // When going from one row to two, the first row gets its remove button here, because addField
    // gives one only to rows added after the first.
    if (fieldViews.size() == 1) {
      addRemoveButton(fieldViews.get(0));
    }

    // The current list size is passed as the index, so the new row is numbered after the existing
    // ones.
    FormFieldView2 newField = addField("", fieldViews.size());

    newField.editText.requestFocus();
    // Focus plus showSoftInput opens the keyboard on the new input.
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(newField.editText, InputMethodManager.SHOW_IMPLICIT);

    updateAddButton();
  }

  private FormFieldView2 addField(String value, int index) {
    String relationshipText = "";

    // Family-history values are split on "/". "a/b" gives value "a" and relationship "b". A single
    // segment "x" gives relationship "x" with an empty value, and three or more segments keep only
    // the first as the relationship.
    if (field.params.contains("TDFieldOptionIsFamilyHistory") && !value.isEmpty()) {
      String[] allergenList = value.split("\\/");

      if (allergenList.length == 2) {
        value = allergenList[0];
        relationshipText = allergenList[1];
      } else if (allergenList.length > 0) {
        relationshipText = allergenList[0];
        value = "";
      }
    }

    FormFieldView2 fieldView = new FormFieldView2(activity, responseListener, value, field.placeholder);
    setRegularFontLocked(fieldView.labelView);
    fieldView.labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    fieldView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
      fieldView.field.params.add("TDFieldOptionTwoThirdsSize");
    }

    // The top margin is one spacing plus, for each existing row, its measured height plus one
    // spacing. With two 50 px rows and spacing 8, that is 8 + 58 + 58 = 124.
    int topMargin = activity.dimenPx(ColorRes2.responseFieldSpacing);

    if (fieldViews.size() > 0) {
      for (View view : fieldViews) {
        topMargin += view.getMeasuredHeight();
        topMargin += activity.dimenPx(ColorRes2.responseFieldSpacing);
      }
    }

    // Inserted just before addButton in child order.
    addView(fieldView, indexOfChild(addButton));

    FormFieldView2 otherView = null;

    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
      otherView = createRelationshipField(relationshipText, index);
      otherView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

      // The dropdown goes in just before its row with the same top margin. The row is then aligned
      // to the parent's right, so the pair sits side by side.
      addView(otherView, indexOfChild(fieldView));

      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) otherView.getLayoutParams();
      layoutParams.topMargin = topMargin;
      layoutParams.leftMargin = fieldMargin;

      if (bottomDivider != null) {
        layoutParams.addRule(RelativeLayout.BELOW, bottomDivider.getId());
      }

      fieldView.setTag(AssetRes.relationshipFieldTag, otherView);
    }

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fieldView.getLayoutParams();
    layoutParams.topMargin = topMargin;
    layoutParams.rightMargin = fieldMargin;

    if (bottomDivider != null) {
      layoutParams.addRule(RelativeLayout.BELOW, bottomDivider.getId());
    }

    if (otherView != null) {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    // The row is measured against the screen width right away. The next addField and removeField
    // read getMeasuredHeight, possibly before any layout pass has run.
    int measuredWidth = getResources().getDisplayMetrics().widthPixels;

    fieldView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // Rows after the first get a remove button at creation; the first row gets one later, in
    // addNewField or setUpResponseFields.
    if (fieldViews.size() != 0) {
      addRemoveButton(fieldView);
    }

    fieldView.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    fieldViews.add(fieldView);
    return fieldView;
  }

  /**
   * Applies the large regular font, slight letter spacing and a single line to the given text
   * view.
   */
  static void setRegularFontLocked(TextView field) {
    FontStyle.setFont(field, FontStyles.regularFontLarge());

    field.setLetterSpacing(0.01f);

    field.setLines(1);
  }

  private void setUpResponseFields(final String text) {
    // Empty text creates no rows and leaves the arrow unchanged.
    if (text.isEmpty()) {
      return;
    }

    arrowView.setSelected(true);
    arrowView.setImageResource(DrawableIds.checkIcon);

    // Each "|" segment becomes a row. "a|b" gives two rows, both with remove buttons, while a
    // single value gives one row without a remove button.
    String[] allResponses = text.split("\\|");

    for (int i = 0; i < allResponses.length; i++) {
      addField(allResponses[i], i);
    }

    updateAddButton();

    if (fieldViews.size() > 1) {
      addRemoveButton(fieldViews.get(0));
    }
  }

  public static boolean create(MainActivity activity, ViewGroup parent, Field2 field, int pos,
      BaseScreen responseListener) {
    ResponseFieldsView fieldView = new ResponseFieldsView(activity, responseListener, field);
    FieldLayoutBuilder.Companion.addFieldView(fieldView, parent, pos);

    if (parent instanceof ConstraintLayout) {
      FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);
    }

    return true;
  }


  /**
   * Joins the action and the title with a space, for example "Remove" plus the title.
   */
  private String formatAccessibilityLabel(String label, String title) {
    return String.format("%s %s", label, title);
  }


  /**
   * Builds a dropdown whose options mirror field.options. Each option shows the localized text and
   * stores the raw text as its value.
   */
  private FormFieldView2 createRelationshipField(String relationshipText, int index) {
    Field2 fieldData = new Field2();
    fieldData.name = "additionalRelationship";
    fieldData.type = "formTextField";
    fieldData.title = SdkCore.sessionListener.getLocalizedString("Relationship");
    fieldData.params.add("TDFieldOptionThirdSize");

    for (int i = 0; i < field.options.size(); i++) {
      FieldOption optionData = new FieldOption();

      optionData.text = SdkCore.sessionListener.getLocalizedString(field.options.get(i).text);
      optionData.value = field.options.get(i).text;

      fieldData.options.add(optionData);
    }

    FormFieldView2 relationshipField = new FormFieldView2(activity, null, fieldData);

    setRegularFontLocked(relationshipField.labelView);
    relationshipField.labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

    // Removes the icon's left margin, and the icon frame narrows by the same amount.
    if (relationshipField.downArrow != null && relationshipField.iconContainer != null) {

      FrameLayout.LayoutParams iconParams =
          (FrameLayout.LayoutParams) relationshipField.downArrow.getLayoutParams();
      int iconLeftMargin = iconParams.leftMargin;
      // The freed margin is subtracted from the icon frame's width so the frame keeps its visual
      // size around the arrow.
      iconParams.leftMargin = 0;

      LinearLayout.LayoutParams iconFrameParams =
          (LinearLayout.LayoutParams) relationshipField.iconContainer.getLayoutParams();
      iconFrameParams.width -= iconLeftMargin;

      relationshipField.setPadding(0, 0, 0, 0);
    }

    // Preselects the first option whose raw text equals relationshipText. With no match, the
    // dropdown keeps its default selection.
    for (int i = 0; i < field.options.size(); i++) {
      String optionText = field.options.get(i).text;

      if (optionText.equals(relationshipText)) {
        relationshipField.setDropdownSelection(i);
        break;
      }
    }

    AccessibilityDelegateCompat compat = ViewCompat.getAccessibilityDelegate(relationshipField);

    // Dropdowns after the first get a spoken value prefix of index + 1, so index 2 is prefixed
    // "3".
    if (compat instanceof FormFieldAccessibility && index > 0) {
      FormFieldAccessibility accessibility = (FormFieldAccessibility) compat;
      accessibility.setValuePrefix(String.valueOf(index + 1));
    }

    return relationshipField;
  }

  private void updateAddButton() {
    // With no rows, the add button is hidden and, for a field marked last, separator2 too.
    if (fieldViews.size() == 0) {
      addButton.setVisibility(GONE);
      if (field.params.contains("TDFieldOptionIsLast")) {
        separator2.setVisibility(INVISIBLE);
      }

      return;
    }

    addButton.setVisibility(VISIBLE);

    if (field.params.contains("TDFieldOptionIsLast")) {
      separator2.setVisibility(VISIBLE);
    }

    FormFieldView2 lastFieldView = fieldViews.get(fieldViews.size() - 1);
    // The current last row takes the fixed lastResponseField id so the add button's BELOW rule can
    // anchor to it.
    lastFieldView.setId(AssetRes.lastResponseField);

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
    layoutParams.rightMargin = addButtonRightMargin;
    layoutParams.bottomMargin = activity.dimenPx(ColorRes2.responseFieldSpacing);

    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layoutParams.addRule(RelativeLayout.BELOW, lastFieldView.getId());
  }

  /**
   * Returns Unit.INSTANCE because the callback is a Kotlin lambda that must return Unit.
   */
  private static Unit onFieldClicked(FormFieldView2 fieldView, View view, AccessibilityNodeInfoCompat infoView) {
    infoView.setTraversalAfter(fieldView);

    return Unit.INSTANCE;
  }

  /**
   * Removes every row and its relationship dropdown, empties the list and hides the add button.
   * The remove buttons go with their rows.
   */
  private void clearFields() {
    SdkUtils.hideKeyboard(activity);

    for (FormFieldView2 fieldView : fieldViews) {
      removeRelationshipLayout(fieldView);

      if (indexOfChild(fieldView) != -1) {
        removeView(fieldView);
      }
    }

    fieldViews.clear();

    addButton.setVisibility(GONE);
  }

  @Override
  public void refreshLayout() {
    super.refreshLayout();

    // Forwards the refresh to each direct child that is a FieldWidget, including rows and
    // dropdowns.
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);

      if (view instanceof FieldWidget) {
        FieldWidget fieldWidget = (FieldWidget) view;

        fieldWidget.refreshLayout();
      }
    }
  }

  @Override
  protected void toggleChecked() {
    super.toggleChecked();

    // With no rows, checking opens the first input; validation passes trivially with an empty
    // list. With rows present, all of them are cleared.
    if (fieldViews.size() == 0) {
      addNewField();
    } else {
      clearFields();
    }
  }

  @Override
  protected void onCheckClicked() {
    // With rows present, they are cleared and the arrow is reset to the unselected, transparent
    // state directly, without calling toggleChecked.
    if (fieldViews.size() == 0) {
      toggleChecked();
    } else {
      clearFields();
      arrowView.setImageResource(android.R.color.transparent);
      arrowView.setSelected(false);
    }
  }

  public boolean validateFields() {
    arrowView.isSelected();

    boolean allFieldsValid = true;

    // Every row and its dropdown is checked without stopping early, so all errors are shown at
    // once. An empty list returns true.
    for (FormFieldView2 fieldView : fieldViews) {
      if (!fieldView.isValid()) {
        fieldView.showError();
        allFieldsValid = false;
      }

      Object relationshipField = fieldView.getTag(AssetRes.relationshipFieldTag);

      if (relationshipField != null && relationshipField instanceof FormFieldView2) {
        FormFieldView2 relative = (FormFieldView2) relationshipField;

        if (!relative.isValid()) {
          relative.showError();
          allFieldsValid = false;
        }
      }
    }

    return allFieldsValid;
  }

  @Override
  public HashMap<String, Object> getFieldValue() {
    // Marks options before delegating to super. When unchecked, every empty-text option is
    // selected. When checked, the first non-empty option is selected and the loop stops.
    for (FieldOption listItemData : field.options) {
      if (listItemData.text.isEmpty()) {
        if (!arrowView.isSelected()) {
          listItemData.selected = true;
        }
      } else {
        if (arrowView.isSelected()) {
          listItemData.selected = true;
          break;
        }
      }
    }

    HashMap<String, Object> fieldValue = super.getFieldValue();
    String value = "";

    // Rows are joined with "|", each followed by "/relationship" for family history. Rows "a" and
    // "b" with relationships "x" and "y" give "a/x|b/y".
    for (int i = 0; i < fieldViews.size(); i++) {
      FormFieldView2 currentResponse = fieldViews.get(i);

      if (i != 0) {
        value += "|";
      }

      String relationshipResponse = "";

      if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
        Object relationshipField = currentResponse.getTag(AssetRes.relationshipFieldTag);

        if (relationshipField != null && relationshipField instanceof FormFieldView2) {
          relationshipResponse = ("/" + ((FormFieldView2) relationshipField).getFieldValue());
        }
      }

      value += currentResponse.getFieldValue() + relationshipResponse;
    }

    // The key is field.name with "_ids" replaced by "s", so "item_ids" becomes "items"; names
    // without "_ids" stay unchanged.
    fieldValue.put(field.name.replace("_ids", "s"), value);

    return fieldValue;
  }

}
