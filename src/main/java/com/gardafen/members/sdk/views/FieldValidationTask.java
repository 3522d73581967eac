/*
 * Builds the parameters for one field-validation request, posts them with a single blocking API
 * call on whichever thread runs this task, then decides whether the reply still matters. Request
 * parameters come from the field, the signed-in member, the screen's flow data and the field
 * action's data. A reply is used only if this view's screen is still on top and this task's value
 * and request id still match the view's lastSavedValue and asyncRequestId. A used reply is applied
 * to the view by runnables posted to the activity handler: progress first, then error, success or
 * request-error.
 */
package com.gardafen.members.sdk.views;

import android.util.Pair;

import app.api.ApiClient;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

import java.util.HashMap;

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
        params.put("field_name", this.view.field.name);
        params.put("value", this.value);
        params.put("type", this.view.field.type);
        if (this.view.field.screen != null) {
            params.put("screen_name", this.view.field.screen.name);
        }

        if (SdkCore.currentUser != null) {
            params.put("logged_in_member_id", SdkCore.currentUser.getMemberID());
        }

        if (this.view.baseScreen != null && this.view.baseScreen.flowData.values.containsKey("member_id")) {
            params.put("member_id", this.view.baseScreen.flowData.values.get("member_id"));
        }

        if (this.view.field.action != null && this.view.field.action.data != null) {
            SdkUtils.copyJsonToMap(params, this.view.field.action.data);
        }

        // Written before the call, so a newer task that starts while this call is pending
        // overwrites it, and this task's result then fails the check below.
        this.view.lastSavedValue = this.value;
        String url;
        // An action of type "url" replaces the default endpoint with its own value.
        if (this.view.field.action != null && this.view.field.action.type.equals("url")) {
            url = this.view.field.action.value;
        } else {
            url = "/field_validation";
        }

        // The first element is read as a Boolean request-success flag; the whole pair goes to
        // ApiClient.extractError.
        Pair response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, url, params, false);
        // The result is dropped once another screen is showing.
        if (this.view.baseScreen != null && this.view.baseScreen.navigator != null && this.view.baseScreen.navigator.getTopScreen() != null && this.view.baseScreen
                .navigator.getTopScreen() != this.view.baseScreen) {
            return;
        }

        // Only the latest request for the current value updates the view.
        if (!this.view.lastSavedValue.isEmpty() && this.view.lastSavedValue.equals(this.value) && this.view.asyncRequestId == this.requestId) {
            // The handler runs posted tasks in order, so progress is shown before the result task
            // hides it again.
            this.view.activity.getHandler().post(new ShowProgressTask(this));
            if (((Boolean) response.first).booleanValue()) {
                // A null error means the server accepted the value; the stored message is read
                // later by ShowErrorTask.
                this.view.asyncError = ApiClient.extractError(response);
                if (this.view.asyncError != null) {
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
