/*
 * Phone-number form screen. Before submitting it normalizes a non-empty phone_number, and after a
 * successful update it refreshes the member data.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class PhoneNumberScreen2 extends BaseScreen {
    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        // The callback makes activity.refreshMemberData run as part of the base update handling.
        super.onFieldsUpdated(event, new BaseScreen.ResponseCallbackType() {
            @Override
            public void execute() {
                activity.refreshMemberData();
            }
        });
    }

    @Override
    public FlowData buildFormData() {
        FlowData data = super.buildFormData();
        // Normalizes only when phone_number is present and non-empty. The cast means the value
        // must be a String.
        if (data.values.get("phone_number") != null && !((String)data.values.get("phone_number")).isEmpty()) {
            data = SdkUtils.normalizePhoneNumber(data, null);
        }
        return data;
    }
}
