/*
 * Hosts message center child screens: it hides the keyboard on resume and pause and drops
 * "selectedData" from outgoing form data. After an error-free fields update, it asks the navigator
 * to refresh the top screen.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class MessageCenterHostFragment extends BaseScreen {
    // region Lifecycle Overrides
    @Override
    public void onResume() {
        super.onResume();
        SdkUtils.hideKeyboard(activity);
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent responseEvent) {
        // Both branches run the base handling; only an error-free reply also refreshes the top
        // screen.
        if (responseEvent.hasErrors()) {
            super.onFieldsUpdated(responseEvent);
        } else {
            super.onFieldsUpdated(responseEvent);
            activity.navigator.refreshTopScreen();
        }
    }

    @Override
    public FlowData buildFormData() {
        final FlowData params = super.buildFormData();
        if (params.values.containsKey("selectedData")) {
            params.values.remove("selectedData");
        }
        return params;
    }

    @Override
    public void onPause() {
        super.onPause();
        SdkUtils.hideKeyboard(activity);
    }

    // endregion
}
