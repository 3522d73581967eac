/*
 * Turns the pharmacy JSON in screen_data into PharmacyStore objects and shows one ListRow per
 * store. parsePharmacy and parsePharmacies are static, so they work without a screen instance.
 * parseCells fills the pharmacies field, which removeMatchingPharmacy, hasMoreRows and the row
 * rebuilds all read. Removing a store rebuilds the rows from that list and then reloads the
 * screen, and the footer button pushes the add-search screen with this screen as its delegate.
 */
package app.screens;

import app.base.BaseScreen;
import app.cells.ListRow;

import android.content.Context;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListScreen extends ResultListScreen{
    /**
     * Kept in step with cells: each rebuild of cells walks this list in order.
     */
    private ArrayList<PharmacyStore> pharmacies = new ArrayList<>();

    public static PharmacyStore parsePharmacy(Context context, JSONObject store) {
        PharmacyStore pharmacy = new PharmacyStore();
        pharmacy.rawData = store;

        pharmacy.storeName = store.optString("pharmacy_nm");
        JSONObject address = store.optJSONObject("address");
        if ( address != null ) {
            pharmacy.addressLine1 = address.optString("address_line1");
            pharmacy.addressLine2 = address.optString("address_line2");
            pharmacy.city = address.optString("city");
            pharmacy.state = address.optString("state_province");
            pharmacy.zip = address.optString("postal");

            if (!pharmacy.addressLine1.isEmpty() || !pharmacy.city.isEmpty() || !pharmacy.state.isEmpty() || !pharmacy.zip.isEmpty())
                pharmacy.addressStringRaw = pharmacy.addressLine1 + "\n" + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip;
        }
        pharmacy.addressString.append(pharmacy.addressStringRaw);
        // Both flags are true only for the exact value "Y".
        pharmacy.is24hr = store.optString("twenty_four_hour_flg").equals("Y");
        pharmacy.is24hrLabel = store.optString("twenty_four_hour_flg_label");
        pharmacy.isMailOrder = store.optString("mail_order_flg").equals("Y");

        JSONObject workPhone = store.optJSONObject("work_phone");
        if ( workPhone != null ) {
            String area_code = workPhone.optString("area_code");
            String phoneStr = workPhone.optString("phone_number");
            pharmacy.primaryPhone = area_code + phoneStr;

            // The number splits after its third digit, so area code 123 and number 4567890 give
            // "(123) 456-7890". Numbers of four characters or fewer keep only the raw
            // primaryPhone, with no formatted form.
            if (!pharmacy.primaryPhone.isEmpty() && phoneStr.length() > 4)
                pharmacy.formattedPhoneNumber = "(" + area_code + ") " + phoneStr.substring(0, 3) + "-" + phoneStr.substring(3, phoneStr.length());
        }

        // The fax follows the same rule but keeps only the formatted form.
        workPhone = store.optJSONObject("work_fax");
        if ( workPhone != null ) {
            String area_code = workPhone.optString("area_code");
            String phoneStr = workPhone.optString("phone_number");
            String faxNumber = area_code + phoneStr;

            if (!faxNumber.isEmpty() && phoneStr.length() > 4)
                pharmacy.formattedFaxNumber = "(" + area_code + ") " + phoneStr.substring(0, 3) + "-" + phoneStr.substring(3, phoneStr.length());
        }

        pharmacy.erxVendorId = store.optString("erx_vendor_id");
        pharmacy.erxVendorCode = store.optString("erx_vendor_code");
        pharmacy.pharmacy_id = store.optString("pharmacy_id");

        return pharmacy;
    }

    public static void parsePharmacies(Context context, JSONArray stores, ArrayList<PharmacyStore> items) {
        // The target list is cleared first, so a null array leaves it empty; entries that are not
        // objects are skipped.
        items.clear();

        if ( stores == null )
            return;

        for(int i = 0; i < stores.length(); i++)
        {
            JSONObject obj = stores.optJSONObject(i);
            if ( obj == null )
                continue;

            items.add(parsePharmacy(context, obj));
        }
    }

    @Override
    public void parseCells() {
        // Reparses listData into pharmacies, then rebuilds cells with one row per store, in order.
        parsePharmacies(activity, listData, pharmacies);

        cells.clear();

        for(PharmacyStore pharmacy : pharmacies)
        {
            cells.add(newRow(pharmacy));
        }
    }

    private ListRow newRow(PharmacyStore pharmacy) {
        ListRow row = new ListRow(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
        row.is24hr = pharmacy.is24hr;
        row.isMailOrder = pharmacy.isMailOrder;
        // The accessibility label is applied only while SdkCore.isReady is false.
        if ( !SdkCore.isReady )
            row.applyAccessibilityLabel(pharmacy);

        return row;
    }

    public void removeMatchingPharmacy(JSONObject data) {
        // A match needs a non-empty incoming id that equals, ignoring case, the store's erx vendor
        // id or pharmacy id. Only the first match is removed, and the break ends the loop right
        // after the removal, because continuing an ArrayList for-each after remove can throw
        // ConcurrentModificationException.
        listData = getScreenList();
        if ( data != null ) {
            String erx_vendor_id = data.optString("erx_vendor_id");
            String pharmacy_id = data.optString("pharmacy_id");
            for (PharmacyStore pharmacy : pharmacies) {
                Boolean matchErxId = !erx_vendor_id.isEmpty() && pharmacy.erxVendorId.equalsIgnoreCase(erx_vendor_id);
                Boolean matchPharmacyId = !pharmacy_id.isEmpty() && pharmacy.pharmacy_id.equalsIgnoreCase(pharmacy_id);

                if (matchErxId || matchPharmacyId) {
                    pharmacies.remove(pharmacy);
                    cells.clear();
                    for (PharmacyStore item : pharmacies)
                        cells.add(newRow(item));

                    PharmacyListScreen listScr = this;
                    // The pop of this screen by name runs only after reloadThen finishes its
                    // reload.
                    reloadThen(() -> {
                        listScr.reloadScreen();
                    });

                    break;
                }
            }

            // Checked even when nothing matched, so a list that was already empty also gets the
            // empty title.
            if ( pharmacies.size() == 0 )
                titleView.setText(getEmptyTitle(true));
        }
    }
    private void reloadScreen() {
        activity.navigator.popScreen(true, false, screen.name);
    }

    @Override
    public String getCtaTitle() {
        Object label = SdkUtils.getScreenDataValue(screen, "footer_text");
        if ( label instanceof String )
            return (String)label;
        return SdkCore.sessionListener.getLocalizedString("Add a Pharmacy");
    }

    @Override
    public JSONArray getScreenList() {
        if ( screen.data.containsKey("screen_data") ) {
            Object screenData = screen.data.get("screen_data");
            if ( screenData instanceof JSONObject )
                return ((JSONObject)screenData).optJSONArray("pharmacies");
        }
        return null;
    }

    @Override
    public boolean hasMoreRows() {
        // More rows exist while the stores outnumber visibleCount.
        return pharmacies.size() > visibleCount;
    }

    @Override
    public String getEmptyTitle(boolean empty) {
        // Custom titles apply only to the screen named "PharmacyList"; other names use the
        // parent's titles.
        if ( screen.name.equals("PharmacyList") )
        {
            if ( empty )
                return SdkCore.sessionListener.getLocalizedString("You have no saved pharmacies");
            return SdkCore.sessionListener.getLocalizedString("Your pharmacies");
        }

        return super.getEmptyTitle(empty);
    }

    @Override
    public void onCtaClicked() {
        // Does nothing if the search screen is not defined. Setting delegate before the push lets
        // that screen refer back to this one.
        Screen screenData = SdkCore.sdkHelper.findByName("PharmacyAddSearch");
        if ( screenData == null )
            return;

        screenData.delegate = this;
        BaseScreen screen = activity.screenFactory.createController(screenData.osController);
        screen.screen = screenData;
        navigator.pushScreen(screen, true);
    }
}
