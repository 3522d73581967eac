package com.gardafen.members.sdk.views;

import android.util.Pair;

import app.api.ApiClient;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

import java.util.HashMap;

/**
 * Sends one field value for validation and posts the outcome to the activity handler.
 */
class FieldValidationTask implements Runnable {
    final FormFieldView2 view;
    final String value;
    final long requestId;

    FieldValidationTask(FormFieldView2 view, String value, long requestId) {
        this.view = view;
        this.value = value;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        HashMap params = new HashMap();
        params.put("field_name", this.view.fieldModel.name);
        params.put("value", this.value);
        params.put("type", this.view.fieldModel.type);
        if (this.view.fieldModel.screen != null) {
            params.put("screen_name", this.view.fieldModel.screen.name);
        }

        if (SdkCore.currentUser != null) {
            params.put("logged_in_member_id", SdkCore.currentUser.getMemberID());
        }

        if (this.view.chatScreen != null && this.view.chatScreen.state.values.containsKey("member_id")) {
            params.put("member_id", this.view.chatScreen.state.values.get("member_id"));
        }

        // Action data is copied after the standard keys, so it can overwrite them.
        if (this.view.fieldModel.action != null && this.view.fieldModel.action.data != null) {
            SdkUtils.copyJsonToMap(params, this.view.fieldModel.action.data);
        }

        // Set before the blocking call. A newer task started meanwhile replaces lastValue, so the
        // check below drops this task's result.
        this.view.lastValue = this.value;
        String url;
        // A "url" action sends the request to its own endpoint instead of "/field_validation".
        if (this.view.fieldModel.action != null && this.view.fieldModel.action.type.equals("url")) {
            url = this.view.fieldModel.action.value;
        } else {
            url = "/field_validation";
        }

        Pair response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, url, params, false);
        // The result is dropped once another screen is showing.
        if (this.view.chatScreen != null && this.view.chatScreen.host != null && this.view.chatScreen.host.getCurrentScreen() != null && this.view.chatScreen
                .host.getCurrentScreen() != this.view.chatScreen) {
            return;
        }

        // Only the latest request for the current value updates the view.
        if (!this.view.lastValue.isEmpty() && this.view.lastValue.equals(this.value) && this.view.currentRequestId == this.requestId) {
            // Progress is posted before the result, so the handler runs it first.
            this.view.activity.getHandler().post(new ShowProgressTask(this));
            // A true first value means the call completed. The body can still carry a validation
            // error.
            if (((Boolean) response.first).booleanValue()) {
                this.view.errorMessage = ApiClient.extractError(response);
                if (this.view.errorMessage != null) {
                    this.view.activity.getHandler().post(new ShowErrorTask(this));
                } else {
                    this.view.activity.getHandler().post(new ShowSuccessTask(this));
                }
            } else {
                this.view.activity.getHandler().post(new ShowRequestErrorTask(this));
            }
        }
    }
}
