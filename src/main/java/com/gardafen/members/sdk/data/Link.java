/*
 * Stores one link (range, string and url) owned by a field or by a field option through two
 * foreign-key columns.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "links")
public final class Link extends Model {
	@Column (name = "field")
	public Field2 field;

	@Column (name = "fieldOption")
	public FieldOption fieldOption;

	@Column (name = "range")
	public String range;

	@Column (name = "string")
	public String string;

	@Column (name = "url")
	public String url;

	/**
	 * Owners come only from the arguments: Field2.deepCopy passes (field, null) and
	 * FieldOption.deepCopy passes (null, option), so each copy has exactly one owner.
	 */
	public Link deepCopy(Field2 field, FieldOption option) {
		Link result = new Link();

		result.range = range;
		result.string = string;
		result.url = url;
		result.field = field;
		result.fieldOption = option;

		return result;
	}

	@Override
	public String toString() {
		return "Link{" +
				"range='" + range + '\'' +
				", string='" + string + '\'' +
				", url='" + url + '\'' +
				'}';
	}
}
