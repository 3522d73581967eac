/*
 * Posted after the server returned an error message: hides progress and shows the error icon. With
 * a listener set, it also passes the stored asyncError and request id to the listener and
 * announces a localized failure.
 */
package com.gardafen.members.sdk.views;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;

class ShowErrorTask implements Runnable {
    final FieldValidationTask task;

    ShowErrorTask(FieldValidationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.view.hideProgress();
        this.task.view.asyncErrorIcon.setVisibility(View.VISIBLE);
        if (this.task.view.asyncListener != null) {
            this.task.view.asyncListener.onResult(this.task.requestId, this.task.view.asyncError);
            this.task.view.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Validation Failed"));
        }

    }
}
