/*
 * Shows the field's progress indicator before the result task hides it again.
 */
package com.gardafen.members.sdk.views;

class ShowProgressTask implements Runnable {
    final FieldValidationTask task;

    ShowProgressTask(FieldValidationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.view.showProgress();
    }
}
