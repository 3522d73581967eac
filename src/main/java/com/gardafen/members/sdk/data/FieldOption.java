/*
 * Stores one selectable option of a field, with its name, text, value, score and selected flag,
 * plus its links and the view that shows it.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "field_options")
public final class FieldOption extends Model {
	public View view;

	@Column (name = "field")
	public Field2 field;

	@Column (name = "name")
	public String name = "";

	@Column (name = "selected")
	public boolean selected;

	@Column (name = "score")
	public int score;

	@Column (name = "text")
	public String text = "";

	@Column (name = "value")
	public String value = "";

	public List<Link> links = new ArrayList<Link>();

	/**
	 * Loads the Link rows whose fieldOption column references this option.
	 */
	public List<Link> dbLinks() {
		return getMany(Link.class, "fieldOption");
	}

	/**
	 * Links are copied with a null field and the new option as owner. The view is shared with the
	 * source, and field is set to the caller's copy.
	 */
	public FieldOption deepCopy(Field2 field) {
		FieldOption result = new FieldOption();

		result.name = name;
		result.selected = selected;
		result.text = text;
		result.value = value;
		result.score = score;

		for (Link link : links) {
			result.links.add(link.deepCopy(null, result));
		}

		result.field = field;
		result.view = view;

		return result;
	}

	@Override
	public String toString() {
		return "{"
				+ "name='" + name + '\''
				+ ", selected=" + selected
				+ ", text='" + text + '\''
				+ ", value='" + value + '\''
				+ ", score=" + score
				+ '}';
	}
}
