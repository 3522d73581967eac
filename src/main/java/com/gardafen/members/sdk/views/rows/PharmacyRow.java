/*
 * Builds a pharmacy row from a ListRow, binding its selectable state, badges, images, links and
 * labels through the TableRow base class, plus a tag label built from the 24-hour, brand color and
 * mail-order values. On accessibility focus, with a screen reader on and SdkCore.isReady false, a
 * row with no content description gets one. It is composed from the row's accessibility label or,
 * when that is empty, from the store name and address in its raw JSON. The description is stored
 * on the view before the event is dispatched, so later focus events reuse it.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import app.cells.ListRow;
import app.res.AssetRes;
import app.res.LayoutIds;
import app.screens.ResultListScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import org.json.JSONException;

public final class PharmacyRow extends TableRow {
    private MainActivity activity;
    private ResultListScreen controller;

    private LinearLayout container;
    private int position;
    private ListRow data;

    public PharmacyRow(MainActivity activity, ListRow d, ResultListScreen c, LinearLayout con, int i) {
        super(activity);
        
        data = d;
        this.activity = activity;
        controller = c;
        container = con;
        position = i;

        inflateLayout();

        setTag(AssetRes.rowDataTag, data);
        bindData();
    }

	private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(LayoutIds.pharmacyRow, null);

        view.setDuplicateParentStateEnabled(true);

        rowBackground = view;

        addView(view);
    }

	protected void bindData() {
		setSelectableStatus(data);
		bindClick(controller, data, this);
        bindCarrot(data);
        bindBrandedBadge(data);
        // bindTagLabel is static and returns the label view, which is kept in the inherited
        // tagLabel field.
        tagLabel = TableRow.bindTagLabel(this, data.is24hr, data.brandColor, data.isMailOrder);
		loadRowImage(controller, data);
        bindRightLabel(data);
        bindLinks(controller, data);
        bindNameLabel(data);
		bindSubLabel(data);
		bindBackground(controller, data, position);
		loadStoredImages(controller, data);
		addRowView(controller, data, position, container);
	}

	@Override
	public void sendAccessibilityEvent(int type) {
		// A description already on the view skips the whole build, so the composed text is made
		// once and then reused.
		CharSequence description = getContentDescription();
		
		if (type == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
				SdkCore.isScreenReaderEnabled() &&
				!SdkCore.isReady &&
				description == null &&
				data != null) {
			
			// A non-empty accessibility label takes priority, and address composition requires a
			// pharmacy_id key in the raw data.
			if (data.getAccessibilityLabel() != null && !data.getAccessibilityLabel().isEmpty()) {
				description = data.accessibilityLabel;
			} else if (data.rawData != null && data.rawData.has("pharmacy_id")) {
				StringBuilder s = new StringBuilder();

				try {
					// getString throws when StoreName is missing, which leaves description null,
					// while the optString calls yield empty strings for absent address parts.
					String storeName = data.rawData.getString("StoreName");
					String address1 = data.rawData.optString("Address|AddressLine1", "");
					String address2 = data.rawData.optString("Address|AddressLine2", "");
					String city = data.rawData.optString("Address|City");
					String state = data.rawData.optString("Address|State");
					String zipCode = data.rawData.optString("Address|ZipCode");
	
					// With StoreName "Store", AddressLine1 "12 Elm St", no AddressLine2, City
					// "Town", State "ST" and ZipCode "12345", the text becomes "Store\n12 Elm St
					// Town, ST 12345".
					s
							.append(storeName).append("\n");
	
					if (!address1.isEmpty()) {
						s
								.append(address1).append(" ")
								.append(address2.isEmpty() ? "" : address2 + " ");
					}
	
					if (!city.isEmpty()) {
						s
								.append(city).append(", ");
					}
	
					if (!state.isEmpty()) {
						s
								.append(state).append(" ");
					}
	
					if (!zipCode.isEmpty()) {
						s.append(zipCode);
					}
	
					if (data.is24hr) {
						s.append("\n").append(SdkCore.sessionListener.getLocalizedString("24 hour location."));
					}
	
					description = s.toString();
				} catch (JSONException e) {
				}
			}
		}
		
		// Called even when nothing was built, so an unchanged or null description is written back
		// before the default dispatch.
		setContentDescription(description);
		super.sendAccessibilityEvent(type);
	}
}
