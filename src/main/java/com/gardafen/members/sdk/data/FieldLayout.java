/*
 * Persists a layout variant of a field, with a layout id, a minimum width and the fields it
 * contains, and can copy itself together with those fields.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "field_layouts")
public final class FieldLayout extends Model {
	public List<Field2> containerFields = new ArrayList<Field2>();

	@Column (name = "field")
	public Field2 field;

	@Column (name = "layout_id")
	public String layoutId;

	@Column (name = "min_width")
	public int minWidth;

	public List<Field2> dbContainerFields() {
		return getMany(Field2.class, "fieldLayout");
	}

	/**
	 * Each contained field is copied with result.containerFields as its sibling list and with no
	 * screens or conditional, then gets its fieldLayout pointed at the new layout.
	 */
	public FieldLayout deepCopy(Field2 field) {
		FieldLayout result = new FieldLayout();

		result.layoutId = layoutId;
		result.minWidth = minWidth;

		for (Field2 f : containerFields) {
			Field2 c = f.deepCopy(result.containerFields, null, null, null, null);

			c.fieldLayout = result;
			result.containerFields.add(c);
		}

		result.field = field;

		return result;
	}
}
