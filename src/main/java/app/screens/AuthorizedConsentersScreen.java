/*
 * Lists a member's authorized consenters and offers a way to add one. getScreenList takes the
 * "authorized_consenters" array from the screen's "screen_data" JSON object. parseCells turns each
 * entry of listData into a ListRow titled with the first and last name and subtitled with the home
 * phone. Before each row is built, the entry's JSON gets a spoken accessibility label. The add
 * button shows only when a screen named "AccountAuthorizedConsenterNew" exists, and tapping it
 * pushes that screen.
 */
package app.screens;

import app.base.BaseScreen;

import app.cells.ListRow;

import app.ui.TdLog;

import app.ui2.TextFormatKt;

import com.gardafen.members.sdk.SdkCore;

import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizedConsentersScreen extends ResultListScreen {

    /**
     * Writes the label under cell_data, then accessibility_data, in the consenter's own JSON,
     * which ListRow then receives, so this must run before the row is built. Any cell_data already
     * on the entry is replaced, not merged. A JSONException is only logged, and the cell is left
     * without a label.
     */
    private void setConsenterAccessibility(JSONObject cell, String accessibilityLabel) {
        JSONObject cellData = new JSONObject();
        JSONObject accessibilityData = new JSONObject();
        try {
            accessibilityData.put(ListRow.ACCESSIBILITY_LABEL_KEY, accessibilityLabel);
            cellData.put(ListRow.ACCESSIBILITY_DATA_KEY, accessibilityData);
            cell.put(ListRow.CELL_DATA_KEY, cellData);
        } catch (JSONException e) {
            TdLog.logError(this, e.getMessage());
        }
    }
    
    /**
     * The result is localized "Button", the full name, the phone and the first hint, each followed
     * by ". ", then a space and the second localized hint.
     */
    private String buildAccessibilityLabel(String fullName, String phoneNumber){
        return TextFormatKt.localize("Button") + ". " + fullName + ". " + phoneNumber + ". " + TextFormatKt.localize("To edit authorized consenter") + " " + TextFormatKt.localize("Double tap to activate");
    }

    @Override
    public void parseCells() {
        // With no data the current cells are kept, not cleared.
        if (listData == null) return;
        cells.clear();

        for (int i = 0; i < listData.length(); i++) {
            // Entries that are not JSON objects are skipped without a row.
            JSONObject cell = listData.optJSONObject(i);
            if (cell != null) {
                // optString gives "" for a missing key, so an entry with neither name becomes a
                // single space.
                String fullName = cell.optString("first_nm") + " " + cell.optString("last_nm");
                String userId = cell.optString("home_phone");
                String accessibilityLabel = buildAccessibilityLabel(fullName, userId);
                setConsenterAccessibility(cell, accessibilityLabel);
                ListRow row = new ListRow(fullName, userId, cell, this);
                cells.add(row);
            }
        }
    }
    
    // Only add "Add an authorized consenter" button if there is an "AccountAuthorizedConsenterNew" screen
    @Override
    public String getCtaTitle() {
        // Looked up on each call, so the title follows whichever screens are present at that
        // moment.
        Screen nextScreen = SdkCore.sdkHelper.findByName("AccountAuthorizedConsenterNew");
        if (nextScreen != null) {
            return SdkCore.sessionListener.getLocalizedString("Add an authorized consenter");
        } else {
            return "";
        }
    }

    @Override
    public JSONArray getScreenList() {
        // Stays null when screen_data is missing or not a JSON object, or when its
        // "authorized_consenters" value is not an array.
        JSONArray consenterList = null;
        if (screen.data.containsKey("screen_data")) {
            Object dataObject = screen.data.get("screen_data");
            if (dataObject instanceof JSONObject) {
                JSONObject data = (JSONObject)dataObject;
                consenterList = data.optJSONArray("authorized_consenters");
            }
        }
        return consenterList;
    }

    // Go to "AccountAuthorizedConsenterNew" if "Add an authorized consenter" is tapped
    @Override
    public void onCtaClicked() {
        Screen nextScreen = SdkCore.sdkHelper.findByName("AccountAuthorizedConsenterNew");
        // The new screen is a PhoneNumberScreen2 bound to the looked-up screen before being
        // pushed.
        BaseScreen baseScreen = new PhoneNumberScreen2();
        baseScreen.screen = nextScreen;
        navigator.pushScreen(baseScreen, true);
    }
}
