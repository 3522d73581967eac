/*
 * Stores the styling and placement settings of a field or dialog as an ActiveAndroid row. These
 * cover font and text alignment, background and border, parent alignment, anchors, size, aspect
 * ratio, visibility and wireframe. deepCopy makes an unsaved copy bound to a given field and
 * dialog.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.gardafen.members.sdk.views.EdgeInsets;

import java.util.List;

import app.fieldfactory.DecorationStyle;
import app.fieldfactory.Dimension;
import app.fieldfactory.FontFamily;
import app.fieldfactory.HorizontalAlignment;
import app.fieldfactory.HorizontalPosition;
import app.fieldfactory.TextAlign;
import app.fieldfactory.VerticalAlignment;
import app.fieldfactory.VerticalPosition;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "layouts")
public final class Layout extends Model {
	@Column (name = "align_x_parent")
	public HorizontalAlignment alignXParent;

	@Column (name = "align_y_parent")
	public VerticalAlignment alignYParent;

	@Column (name = "anchor_bottom_to_bottom")
	public String anchorBottomToBottom;

	@Column (name = "anchor_bottom_to_top")
	public String anchorBottomToTop;

	@Column (name = "anchor_left_to_left")
	public String anchorLeftToLeft;

	@Column (name = "anchor_left_to_right")
	public String anchorLeftToRight;

	@Column (name = "anchor_right_to_left")
	public String anchorRightToLeft;

	@Column (name = "anchor_right_to_right")
	public String anchorRightToRight;

	@Column (name = "anchor_top_to_bottom")
	public String anchorTopToBottom;

	@Column (name = "anchor_top_to_top")
	public String anchorTopToTop;

	@Column (name = "anchor_x_align")
	public HorizontalPosition anchorXAlign;

	@Column (name = "anchor_x_to")
	public String anchorXTo;

	@Column (name = "anchor_y_align")
	public VerticalPosition anchorYAlign;

	@Column (name = "anchor_y_to")
	public String anchorYTo;

	/**
	 * Numeric settings use boxed Float and Integer, so each can hold null, unlike the primitive
	 * visible flag.
	 */
	@Column (name = "aspect_ratio")
	public Float aspectRatio;

	@Column (name = "background_color")
	public String backgroundColor;

	@Column (name = "background_style")
	public DecorationStyle backgroundStyle;

	/**
	 * The four db-prefixed strings are stored columns. belowMultiple, height, imagePadding and
	 * width further down are not columns, so ActiveAndroid neither saves nor loads them.
	 */
	@Column (name = "below_multiple")
	public String dbBelowMultiple;

	@Column (name = "height")
	public String dbHeight;

	@Column (name = "image_padding")
	public String dbImagePadding;

	@Column (name = "width")
	public String dbWidth;

	@Column (name = "border_color")
	public Integer borderColor;

	@Column (name = "border_thickness")
	public Float borderThickness;

	@Column (name = "corner_radius")
	public Float cornerRadius;

	/**
	 * A layout is tied to its owner through the dialog and field foreign-key columns; deepCopy
	 * fills both from its arguments.
	 */
	@Column (name = "dialog")
	public Dialog2 dialog;

	@Column (name = "elevation")
	public Float elevation;

	@Column (name = "field")
	public Field2 field;

	@Column (name = "font")
	public FontFamily font;

	@Column (name = "font_size")
	public Float fontSize;

	@Column (name = "font_size_max")
	public Float fontSizeMax;

	public Dimension height;

	public EdgeInsets imagePadding;

	@Column (name = "letter_spacing")
	public Float letterSpacing;

	@Column (name = "line_height")
	public Float lineHeight;

	@Column (name = "text_align")
	public TextAlign textAlign;

	/**
	 * Starts true, so a new Layout is visible unless this is cleared.
	 */
	@Column (name = "visible")
	public boolean visible = true;

	public Dimension width;

	public List<String> belowMultiple;

	@Column (name = "wireframe")
	public String wireframe;

	/**
	 * Every setting is assigned by reference, so the copy shares the width, height and
	 * imagePadding objects and the belowMultiple list with the source. The four db-prefixed
	 * columns are left null. The result has no row id until saved, and its owners come only from
	 * the arguments; Field2.deepCopy passes a null dialog.
	 */
	public Layout deepCopy(Field2 field, Dialog2 dialog) {
		Layout result = new Layout();

		result.font = font;
		result.fontSize = fontSize;
		result.fontSizeMax = fontSizeMax;
		result.textAlign = textAlign;
		result.backgroundColor = backgroundColor;
		result.backgroundStyle = backgroundStyle;
		result.cornerRadius = cornerRadius;
		result.borderThickness = borderThickness;
		result.borderColor = borderColor;
		result.alignXParent = alignXParent;
		result.alignYParent = alignYParent;
		result.anchorXTo = anchorXTo;
		result.anchorXAlign = anchorXAlign;
		result.anchorYTo = anchorYTo;
		result.anchorYAlign = anchorYAlign;
		result.anchorLeftToLeft = anchorLeftToLeft;
		result.anchorLeftToRight = anchorLeftToRight;
		result.anchorRightToRight = anchorRightToRight;
		result.anchorRightToLeft = anchorRightToLeft;
		result.anchorTopToTop = anchorTopToTop;
		result.anchorTopToBottom = anchorTopToBottom;
		result.anchorBottomToBottom = anchorBottomToBottom;
		result.anchorBottomToTop = anchorBottomToTop;
		result.imagePadding = imagePadding;
		result.visible = visible;
		result.width = width;
		result.height = height;
		result.aspectRatio = aspectRatio;
		result.belowMultiple = belowMultiple;
		result.wireframe = wireframe;
		result.letterSpacing = letterSpacing;
		result.lineHeight = lineHeight;
		result.elevation = elevation;

		result.field = field;
		result.dialog = dialog;

		return result;
	}
}
