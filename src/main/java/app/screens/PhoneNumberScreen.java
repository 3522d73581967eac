/*
 * A screen that forwards field updates to a ScreenListener delegate and turns form fields back on
 * 100 ms later. When building form data, it splits the first phone number into a three-character
 * area code and the rest.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;
import app.ui.ScreenListener;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class PhoneNumberScreen extends BaseScreen {
    @Override
    public void onFieldsUpdated(FieldsUpdateEvent update) {
        super.onFieldsUpdated(update);

        if (screen.delegate != null && screen.delegate instanceof ScreenListener) {
            ((ScreenListener) screen.delegate).onFieldsUpdated(update.values);
        }

        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.navigator.setFormFieldsInteractive(true);
            }
        }, 100);
    }

    @Override
    public FlowData buildFormData() {
        FlowData payload = super.buildFormData();
        // Only a String value is split; any other value goes through unchanged.
        Object areaCode = payload.values.get("phone_faxes.0.phone_number");
        if (areaCode != null && areaCode instanceof String) {
            String sanitized = SdkUtils.stripPhoneFormatting(areaCode.toString());
            String prefix = "";
            // Example: if stripping yields "5551234567", the area code is "555" and the number is
            // "1234567". With three characters or fewer, the area code is "" and the number is
            // stored whole.
            if (sanitized.length() > 3) {
                prefix = sanitized.substring(0, 3);
                sanitized = sanitized.substring(3);
            }
            payload.values.put("phone_faxes.0.area_code", prefix);
            payload.values.put("phone_faxes.0.phone_number", sanitized);
        }
        return payload;
    }
}
