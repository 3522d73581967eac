/*
 * Holds one screen element as an ActiveAndroid row in the fields table, along with in-memory state
 * used while it is shown. Scalar settings and references to Action, Screen, Layout and Conditional
 * are @Column fields. Links, options, rules and field layouts live in plain lists, and the
 * db-prefixed getters query the matching rows by their field column. deepCopy builds a new tree in
 * which every copied child points at the new field, while the screens and conditional come from
 * the caller.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.gardafen.members.sdk.views.EdgeInsets;
import com.gardafen.members.sdk.views.OnActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "fields")
public final class Field2 extends Model {
	public static final String FIELD_DATA_KEY = "field_data";

	@Column (name = "accessibilityLabel")
	public String accessibilityLabel;

	@Column (name = "action")
	public Action action;

	public boolean addedToRoot;

	@Column (name = "color")
	public String color = "";

	@Column (name = "conditional")
	public Conditional conditional;

	@Column (name = "data")
	public byte[] dbData;

	@Column (name = "dialog")
	public Dialog2 dialog;

	@Column (name = "fieldLayout")
	public FieldLayout fieldLayout;
	/**
	 * The list this field belongs to; deepCopy takes it from the caller, so a copy made by
	 * FieldLayout.deepCopy points at the container list it is added to.
	 */
	public List<Field2> fields;

	@Column (name = "image")
	public String image = "";

	@Column (name = "layout")
	public Layout layout;

	public OnActionListener clickActionListener;

	@Column (name = "screen")
	public Screen screen;

	@Column (name = "screenFooter")
	public Screen screenFooter;

	@Column (name = "screenHiddenFields")
	public Screen screenHiddenFields;

	@Column (name = "name")
	public String name = "";

	@Column (name = "osController")
	public String osController = "";

	public EdgeInsets padding = new EdgeInsets();

	@Column (name = "padding")
	public String dbPadding = "";

	public ArrayList<String> params = new ArrayList<String>();

	@Column (name = "params")
	public String dbParams = "";

	@Column (name = "placeholder")
	public String placeholder = "";

	@Column (name = "text")
	public String text = "";

	@Column (name = "textColor")
	public String textColor = "";

	@Column (name = "requestKey")
	public String requestKey = "";

	@Column (name = "title")
	public String title = "";

	@Column (name = "type")
	public String type = "";

	public int topMargin;

	public View view;

	public List<Link> links = new ArrayList<Link>();

	public List<FieldOption> options = new ArrayList<FieldOption>();

	public List<Rule> rules = new ArrayList<Rule>();

	public List<FieldLayout> fieldLayouts = new ArrayList<FieldLayout>();

	public HashMap<String, Object> data = new HashMap<String, Object>();

	/**
	 * Linear scan returning the first field whose name equals the argument, so with duplicate
	 * names the earliest wins; a null name or no match gives null.
	 */
	public static Field2 getFieldByName(List<Field2> fields, String name) {
		if (name == null) {
			return null;
		}

		for (Field2 field : fields) {
			if (field.name.equals(name)) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Each db getter loads the child rows whose field column references this row, and does not
	 * touch the in-memory list of the same kind.
	 */
	public List<FieldLayout> dbFieldLayouts() {
		return getMany(FieldLayout.class, "field");
	}

	public List<FieldOption> dbOptions() {
		return getMany(FieldOption.class, "field");
	}

	public List<Rule> dbRules() {
		return getMany(Rule.class, "field");
	}

	public List<Link> dblinks() {
		return getMany(Link.class, "field");
	}

	/**
	 * Children are created in order (links, options, rules, field layouts, then action and
	 * layout), each with result as its owner, so none point back at the source. The action is
	 * copied against the screen argument, not this field's own screen. params and data get new
	 * containers whose elements are still shared, and padding, view and clickActionListener are
	 * the same objects as in the source.
	 */
	public Field2 deepCopy(List<Field2> fields, Screen screen, Screen screenFooter, Screen screenHiddenFields, Conditional conditional) {
		Field2 result = new Field2();

		result.color = color;
		result.image = image;
		result.name = name;
		result.osController = osController;
		result.padding = padding;
		result.params = new ArrayList<String>(params);
		result.placeholder = placeholder;
		result.text = text;
		result.textColor = textColor;
		result.title = title;
		result.type = type;
		result.requestKey = requestKey;

		for (Link link : links) {
			result.links.add(link.deepCopy(result, null));
		}

		for (FieldOption option : options) {
			result.options.add(option.deepCopy(result));
		}

		for (Rule rule : rules) {
			result.rules.add(rule.deepCopy(result));
		}

		for (FieldLayout fieldLayout : fieldLayouts) {
			result.fieldLayouts.add(fieldLayout.deepCopy(result));
		}

		result.action = action == null ? null : action.deepCopy(screen, result);
		result.screen = screen;
		result.screenFooter = screenFooter;
		result.screenHiddenFields = screenHiddenFields;
		result.conditional = conditional;
		result.accessibilityLabel = accessibilityLabel;

		result.addedToRoot = addedToRoot;
		result.view = view;
		result.fields = fields;
		result.clickActionListener = clickActionListener;
		result.topMargin = topMargin;
		result.layout = layout != null ? layout.deepCopy(result, null) : null;

		result.data = new HashMap<String, Object>(data);

		return result;
	}

	/**
	 * True only when screenFooter is set, so copies made with a null screenFooter argument, as in
	 * FieldLayout.deepCopy, are never footers.
	 */
	public boolean isFooter() {
		return this.screenFooter != null;
	}

	public void setOnActionListener(OnActionListener listener) {
		this.clickActionListener = listener;
	}

	@Override
	public String toString() {
		return "Field{"
				+ "color='" + color + '\''
				+ ", image='" + image + '\''
				+ ", name='" + name + '\''
				+ ", params=" + params
				+ ", placeholder='" + placeholder + '\''
				+ ", text='" + text + '\''
				+ ", textColor='" + textColor + '\''
				+ ", title='" + title + '\''
				+ ", type='" + type + '\''
				+ ", action=" + action
				+ ", data=" + data
				+ '}';
	}
}
