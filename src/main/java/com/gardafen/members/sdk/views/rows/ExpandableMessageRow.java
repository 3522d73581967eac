/*
 * Builds an expandable message row from a ListRow, using the row binding helpers of the TableRow
 * base class. It appends a call-to-action view for each message action field, stacked below the
 * existing content. A click toggles between two states: enableSelection puts the row into a
 * collapsed form, hiding the body, the action views and any children tagged "collapsible" and
 * showing a collapsed label. disableSelection shows them all again, with the body unlimited in
 * lines. Both states turn SdkCore.trackingEnabled off and switch it back on 250 ms later on the
 * activity handler, along with an accessibility focus event.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.accessibility.LinkAccessibilityDelegate;
import app.accessibility.RowAccessibilityDelegate;
import app.cells.ListRow;
import app.res.AssetRes;
import app.res.ColorRes2;
import app.res.LayoutIds;
import app.screens.ResultListScreen;
import app.ui.FontStyles;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

public final class ExpandableMessageRow extends TableRow {

	private MainActivity activity;
	private ResultListScreen controller;

	private LinearLayout container;
	private int position;
	/**
	 * Holds the action views added by addActionFields, so the expand, collapse and font code can
	 * reach them.
	 */
	ArrayList<CallToActionView> childRows = new ArrayList<>();
	private View rowView;

	public ExpandableMessageRow(
			MainActivity activity, ListRow d, ResultListScreen c, LinearLayout con, int i
	) {
		super(activity);

		rowData = d;
		this.activity = activity;
		controller = c;
		container = con;
		position = i;
		// Kept so the delayed runnable in enableSelection can send its focus event on the row.
		rowView = this;

		inflateLayout();

		setTag(AssetRes.rowDataTag, rowData);
		bindData();
	}

	private void bindAccessibility(final ListRow result) {

		// The row and its name and body labels each get their own delegate, and a label is skipped
		// if the base class has not bound it.
		ViewCompat.setAccessibilityDelegate(this, new RowAccessibilityDelegate(this, result));

		if (nameLabelView != null) {
			LinkAccessibilityDelegate delegate = new LinkAccessibilityDelegate(nameLabelView, this);
			ViewCompat.setAccessibilityDelegate(nameLabelView, delegate);
		}

		if (bodyView != null) {
			LinkAccessibilityDelegate delegate = new LinkAccessibilityDelegate(bodyView, this);
			ViewCompat.setAccessibilityDelegate(bodyView, delegate);
		}
	}

	private void addActionFields(ListRow result) {

		// Cleared so the list reflects only the views added by this call.
		childRows.clear();

		if (result.messageActionFields.size() > 0) {

			TableRow parent = findViewById(AssetRes.rowContent);

			// The first action view is anchored below the current last child of rowContent, and
			// each later one below the previous action view; for two actions A and B, A goes below
			// that child and B goes below A.
			int aboveChild = parent.getChildAt(parent.getChildCount() - 1).getId();

			for (Field2 action : result.messageActionFields) {
				// Each field gets a listener that passes the field's action and the field itself
				// to controller.onFieldAction.
				action.clickActionListener = new OnActionListener() {
					@Override
					public void onAction(Field2 actionField) {
						controller.onFieldAction(actionField.action, actionField);
					}
				};

				CallToActionView callToActionView = new CallToActionView(controller.activity, action);

				parent.addView(callToActionView);

				childRows.add(callToActionView);

				// The cast relies on rowContent handing out RelativeLayout.LayoutParams when
				// addView assigns default params, and the rule and margins are set after the view
				// is added.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) callToActionView.getLayoutParams();

				params.addRule(RelativeLayout.BELOW, aboveChild);
				params.setMargins(
						0,
						getResources().getDimensionPixelSize(ColorRes2.actionTopMargin),
						getResources().getDimensionPixelSize(ColorRes2.actionEndMargin),
						0
				);

				aboveChild = callToActionView.getId();
			}
		}
	}

	private void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(LayoutIds.expandableMessageRow, null);

		// Lets the inflated content mirror the pressed and selected state of this row.
		view.setDuplicateParentStateEnabled(true);

		rowBackground = view;

		addView(view);
	}

	@Override
	public void applyFonts() {
		super.applyFonts();

		if (rightLabelView != null) {
			FontStyle.setFont(rightLabelView, FontStyles.messageThreadDateFont());
		}

		if (nameLabelView != null) {
			FontStyle.setFont(nameLabelView, FontStyles.messageTitleFont());
		}

		// Action views redo their own layout rather than receiving a font here.
		for (CallToActionView v : childRows) {
			v.refreshLayout();
		}

		if (bodyView != null) {
			FontStyle.setFont(bodyView, FontStyles.messageBodyFont());
		}
	}

	@Override
	protected void bindClick(ResultListScreen c, ListRow rowData, TableRow view) {
		// The branch follows the current state: a selectable row is expanded through
		// disableSelection, and any other row is collapsed through enableSelection.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSelectable()) {
					disableSelection();
				} else {
					enableSelection();
				}
			}
		});
	}

	protected void bindData() {
		// Action fields are added after the other fields are bound, so they anchor below whatever
		// is last in rowContent at that point; accessibility delegates are set last, after the
		// labels are bound.
		bindClick(controller, rowData, this);

		bindCarrot(rowData);

		bindRightLabel(rowData);

		bindLinksV2(controller, rowData);
		bindNameLabel(rowData);

		bindThumbnail(controller, rowData);
		bindSubLabel(rowData);
		bindBody(rowData, controller);
		bindBackground(controller, rowData, position);
		bindEllipsize(rowData);
		addActionFields(rowData);
		addRowView(controller, rowData, position, container);
		bindAccessibility(rowData);
	}

	@Override
	public void enableSelection() {
		super.enableSelection();
		// Tracking stays off until postExpand runs 250 ms later.
		SdkCore.trackingEnabled = false;

		TextView l;

		l = (TDTextView) findViewById(AssetRes.bodyLabel);
		if (l != null) {
			l.setVisibility(View.GONE);
			l.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		l = (TDTextView) findViewById(AssetRes.subLabel);
		if (l != null) {
			// Tag-like text is stripped non-greedily, so "<b>Hi</b> there" becomes "Hi there".
			l.setText(rowData.subLabelLower.toString().replaceAll("\\<.*?>", ""));
			l.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		l = (TDTextView) findViewById(AssetRes.collapsedLabel);
		if (l != null) {
			l.setVisibility(View.VISIBLE);
			l.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if (childRows.size() > 0) {
			for (CallToActionView v : childRows) {
				v.setVisibility(View.GONE);
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}

		TableRow tableRow = findViewById(AssetRes.rowContent);

		for (int i = 0; i < tableRow.getChildCount(); i++) {
			View v = tableRow.getChildAt(i);

			Object tag = v.getTag();

			// Any child of rowContent that has a tag must carry a String tag, and a tag containing
			// "collapsible" marks the view to hide in this state.
			if (tag != null && ((String) tag).contains("collapsible")) {
				v.setVisibility(View.GONE);
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}

		Runnable postExpand = new Runnable() {
			@Override
			public void run() {
				SdkCore.trackingEnabled = true;

				setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

				// Send accessibility events for this row
				rowView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};

		// The runnable is posted on the activity handler, so tracking, the row's accessibility
		// importance and the focus event are restored after 250 ms.
		controller.activity.getHandler().postDelayed(postExpand, 250);
	}

	@Override
	public void disableSelection() {
		super.disableSelection();
		SdkCore.trackingEnabled = false;

		TextView l;

		l = (TDTextView) findViewById(AssetRes.bodyLabel);
		if (l != null) {
			l.setVisibility(View.VISIBLE);
			// 999 lines with no ellipsizing lets the body show in full.
			l.setMaxLines(999);
			l.setEllipsize(null);
			l.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		l = (TDTextView) findViewById(AssetRes.subLabel);
		if (l != null) {
			l.setText(rowData.subLabel);
			l.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

			// Restore label description
			nameLabelView.setContentDescription(rowData.nameLabel + ". " +
					rowData.subLabel);
		}

		l = (TDTextView) findViewById(AssetRes.collapsedLabel);
		if (l != null) {
			l.setVisibility(View.GONE);
			l.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if (childRows.size() > 0) {
			for (CallToActionView v : childRows) {
				v.setVisibility(View.VISIBLE);
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}

		TableRow tableRow = findViewById(AssetRes.rowContent);

		for (int i = 0; i < tableRow.getChildCount(); i++) {
			View v = tableRow.getChildAt(i);

			Object tag = v.getTag();

			if (tag != null && ((String) tag).contains("collapsible")) {
				v.setVisibility(View.VISIBLE);
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}

		// The row itself leaves the accessibility tree while expanded so its children are reached
		// one by one, and postExpand sets it back to YES in the collapsed state.
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		Runnable postCollapse = new Runnable() {
			@Override
			public void run() {
				SdkCore.trackingEnabled = true;

				// Send accessibility events for this row
				nameLabelView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};

		// Here the focus event goes to the name label rather than to the row as in
		// enableSelection.
		controller.activity.getHandler().postDelayed(postCollapse, 250);
	}
}
