/*
 * Before the base binding, replaces the title of the field named "last_completed_field" with a
 * localized "Last Completed Date: %s" text holding its completed_at_date as a short date. If the
 * field is absent, or its field_data is not a JSON object, or the date is empty, the field keeps
 * its title.
 */
package app.screens;

import app.base.BaseScreen;

import com.gardafen.members.sdk.SdkCore;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

import com.gardafen.members.sdk.utils.SdkUtils;

import org.json.JSONObject;

public final class LastCompletedDateScreen extends BaseScreen {

    @Override
    public void bindScreen(Screen screen){
        String lastCompletedFieldName = "last_completed_field";
        Field2 lastCompleted = Field2.getFieldByName(screen.fields,
                lastCompletedFieldName);
        if (lastCompleted != null) {
            Object fieldData = lastCompleted.data.get("field_data");
            if (fieldData != null && fieldData instanceof JSONObject) {
                JSONObject data = (JSONObject) fieldData;

                String dateStringField = "completed_at_date";
                String string =  data.optString(dateStringField);
                // optString gives "" for a missing key, so the empty check is what skips an absent
                // date.
                if (string != null && !string.isEmpty()) {
                    lastCompleted.title = SdkCore.sessionListener.getLocalizedString("Last Completed Date: %s", SdkUtils.formatShortDate(null, string));
                }
            }
        }
        // Runs after the edit, so the base binding gets the new title.
        super.bindScreen(screen);
    }
}
