/*
 * Contract for form field views exposing their field, value, layout reset and bottom margin.
 */
package app.ui;

import com.gardafen.members.sdk.data.Field2;

public interface FieldWidget
{
  Field2 getField();

  Object getFieldValue();
  void setFieldValue(Object value);

  void refreshLayout();
  void clearValue();

  int getBottomMargin();
}
