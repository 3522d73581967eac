package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class MessageCenterHostFragment extends BaseScreen {
    // region Lifecycle Overrides
    @Override
    public void onResumeFragment() {
        super.onResumeFragment();
        SdkUtils.hideKeyboard(activity);
    }

    @Override
    public void onResponse(FieldsUpdateEvent responseEvent) {
        if (responseEvent.hasErrors()) {
            handleErrorResponse(responseEvent);
        } else {
            super.onResponse(responseEvent);
            activity.contentController.refreshContent();
        }
    }

    @Override
    public FlowData buildRequestParams() {
        final FlowData params = super.buildRequestParams();
        if (params.params.containsKey("selectedData")) {
            params.params.remove("selectedData");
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
