/*
 * Posted when validation returned no error. It hides progress and plays the check animation; with
 * a listener set, it reports a null error for the request id and announces success.
 */
package com.gardafen.members.sdk.views;


import com.gardafen.members.sdk.SdkCore;

class ShowSuccessTask implements Runnable {
    final FieldValidationTask task;

    ShowSuccessTask(FieldValidationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.view.hideProgress();
        this.task.view.asyncCheckView.animateCheck();
        if (this.task.view.asyncListener != null) {
            this.task.view.asyncListener.onResult(this.task.requestId, null);
            this.task.view.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Validated Successfully."));
        }

    }
}
