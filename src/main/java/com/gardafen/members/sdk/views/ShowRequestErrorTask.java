/*
 * Posted when the validation request itself did not succeed. It hides progress, shows the error
 * icon and replaces asyncError with a localized generic retry message. Only when a listener is set
 * is that message reported with the request id and a failure announced.
 */
package com.gardafen.members.sdk.views;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;

class ShowRequestErrorTask implements Runnable {
    final FieldValidationTask task;

    ShowRequestErrorTask(FieldValidationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.view.hideProgress();
        this.task.view.asyncErrorIcon.setVisibility(View.VISIBLE);
        this.task.view.asyncError = SdkCore.sessionListener.getLocalizedString("Your request could not be completed. Please try again.");
        if (this.task.view.asyncListener != null) {
            this.task.view.asyncListener.onResult(this.task.requestId, this.task.view.asyncError);
            this.task.view.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Validation Failed."));
        }

    }
}
