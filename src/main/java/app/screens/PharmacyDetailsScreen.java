/*
 * Shows a pharmacy from screen_data's "selectedData". bindScreen parses it and fills the named
 * fields before the base binding runs. buildFormData replaces the submitted values with two member
 * ids and a flattened map of the pharmacy. When the response arrives, the first PharmacyListScreen
 * on the navigator stack removes the matching pharmacy and takes the new values.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONObject;

public final class PharmacyDetailsScreen extends BaseScreen {
    private JSONObject selectedData;

    /**
     * Flattens a pharmacy JSON into the key names the form submission uses. Phone and fax are area
     * code plus number with no separator, for example "555" and "0100" give "5550100". Missing
     * keys are stored as null values. A null store gives an empty map.
     */
    public static HashMap<String, Object> buildPharmacyMap(JSONObject store) {
        HashMap<String, Object> data = new HashMap<>();

        if (store != null) {
            JSONObject address = store.optJSONObject("address");
            if (address != null) {
                data.put("Address|AddressLine1", address.opt("address_line1"));
                data.put("Address|City", address.opt("city"));
                data.put("Address|State", address.opt("state_province"));
                data.put("Address|ZipCode", address.opt("postal"));
                data.put("party_address_id", address.opt("party_address_id"));
            }

            JSONObject fax = store.optJSONObject("work_fax");
            if (fax != null) {
                data.put("PrimaryFax", fax.optString("area_code") + fax.optString("phone_number"));
            }

            JSONObject phone = store.optJSONObject("work_phone");
            if (phone != null) {
                data.put("PrimaryPhone", phone.optString("area_code") + phone.optString("phone_number"));
                data.put("party_phone_fax_id", phone.opt("party_phone_fax_id"));
            }

            data.put("StoreName", store.opt("pharmacy_nm"));

            data.put("member_pharmacy_relation_id", store.opt("member_pharmacy_relation_id"));
            data.put("erx_vendor_id", store.opt("erx_vendor_id"));
            data.put("erx_vendor_code", store.opt("erx_vendor_code"));
            data.put("isBranded", store.opt("isBranded"));
            data.put("pharmacy_id", store.opt("pharmacy_id"));
            data.put("twenty_four_hour_flg", store.opt("twenty_four_hour_flg"));
            data.put("mail_order_flg", store.opt("mail_order_flg"));
            data.put("serviceable_provinces", store.opt("serviceable_provinces"));
        }

        return data;
    }

    @Override
    public void bindScreen(Screen s) {
        Object value = s.data.get("screen_data");
        if (value != null && value instanceof JSONObject) {
            JSONObject data = (JSONObject)value;
            selectedData = data.optJSONObject("selectedData");
            // Assigns to the action of the screen field, not of the s being bound.
            if (screen.action != null) {
                screen.action.data = data;
            }
        }

        // super.bindScreen runs only when selectedData is present, so without it the base binding
        // is skipped completely.
        if (selectedData != null) {
            PharmacyStore store = PharmacyListScreen.parsePharmacy(activity, selectedData);

            Field2 pharmacyName = Field2.getFieldByName(s.fields, "pharmacy_name");
            if (pharmacyName != null) pharmacyName.text = store.storeName;

            Field2 pharmacyDetails = Field2.getFieldByName(s.fields, "pharmacy_details");
            if (pharmacyDetails != null) {
                // An empty address adds "TDFieldOptionIgnore" to the field instead of setting its
                // text. The fax button is handled the same way below.
                if (store.addressStringRaw.isEmpty()) pharmacyDetails.params.add("TDFieldOptionIgnore");
                else pharmacyDetails.text = store.addressStringRaw;
            }

            Field2 pharmacyPhone = Field2.getFieldByName(s.fields, "pharmacy_phone_button");
            if (pharmacyPhone != null) {
                pharmacyPhone.title = store.formattedPhoneNumber;

                if (pharmacyPhone.action != null) {
                    // The phone number is also set as the action value, so the button's action
                    // uses this number.
                    pharmacyPhone.action.value = store.formattedPhoneNumber;
                }
            }

            Field2 pharmacyFax = Field2.getFieldByName(s.fields, "pharmacy_fax_button");
            if (pharmacyFax != null) {
                if (store.formattedFaxNumber.isEmpty()) pharmacyFax.params.add("TDFieldOptionIgnore");
                else pharmacyFax.title = store.formattedFaxNumber;
            }

            Field2 twentyFourHour = Field2.getFieldByName(s.fields, "pharmacy_twenty_four_hour");
            if (twentyFourHour != null) twentyFourHour.text = store.is24hrLabel;

            super.bindScreen(s);
        }
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        super.onFieldsUpdated(event);
        // After the response, only the first PharmacyListScreen on the stack drops the matching
        // pharmacy and takes the server's list, as it does from an added one.
        for (BaseScreen screen : navigator.screenStack) {
            if (screen instanceof PharmacyListScreen) {
                PharmacyListScreen listScreen = (PharmacyListScreen)screen;
                listScreen.removeMatchingPharmacy(selectedData);
                listScreen.onFieldsUpdated(event.values);
                break;
            }
        }
    }

    @Override
    public FlowData buildFormData() {
        FlowData data = super.buildFormData();
        Object memberId = data.values.get("logged_in_member_id");
        Object buyerId = data.values.get("member_id");

        // A new map throws away every other form value. Only the two member ids and the pharmacy
        // map are sent.
        data.values = new HashMap<>();
        data.values.put("logged_in_member_id", memberId);
        data.values.put("member_id", buyerId);
        data.values.put("selectedData", buildPharmacyMap(selectedData));

        return data;
    }
}
