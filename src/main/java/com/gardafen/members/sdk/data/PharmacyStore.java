/*
 * Holds one pharmacy for display: name, address parts, phone and fax, 24-hour and mail-order
 * flags, position, vendor ids and distance, plus its map marker and raw JSON.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public final class PharmacyStore {
	public String isBranded = "";
	public String storeName = "";
	public String addressLine1 = "";
	public String addressLine2 = "";
	public String addressStringRaw = "";
	public SpannableStringBuilder addressString = new SpannableStringBuilder();
	public String city = "";
	public String state = "";
	public String zip = "";
	public String primaryPhone = "";
	public String formattedPhoneNumber = "";
	public String formattedFaxNumber = "";
	public boolean is24hr;
	public String is24hrLabel = "";
	/**
	 * lat and lng start at -1 rather than 0, and all string fields start empty, so none is null
	 * until assigned.
	 */
	public double lat = -1;
	public double lng = -1;
	public String erxVendorId = "";
	public String erxVendorCode = "";
	public String pharmacy_id = "";
	public String distance = "";
	public boolean isMailOrder;

	public Marker marker;
	public JSONObject rawData;
}
