package com.gardafen.members.sdk.views;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;

/**
 * Stops and hides progress. A null message tells the listener the value passed, and the
 * announcement is made only when a listener is set.
 */
class ShowSuccessTask implements Runnable {
    final FieldValidationTask task;

    ShowSuccessTask(FieldValidationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.view.progressIndicator.stop();
        this.task.view.progressContainer.setVisibility(View.GONE);
        if (this.task.view.validationListener != null) {
            this.task.view.validationListener.onResult(this.task.requestId, null);
            this.task.view.announceForAccessibility(SdkCore.Localizer.localize("Validated Successfully."));
        }

    }
}
