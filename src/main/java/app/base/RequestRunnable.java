/*
 * Holds a screen, action, HUD flag and field, and when run posts a RequestDispatchRunnable to the
 * activity's handler, so the request work runs on that handler's thread whatever thread calls run.
 */
package app.base;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

class RequestRunnable implements Runnable {
    final BaseScreen screen;
    final Action action;
    final boolean showHud;
    final Field2 field;
    RequestRunnable(BaseScreen baseScreen, Action action, boolean showHud, Field2 field) {
        this.screen = baseScreen;
        this.action = action;
        this.showHud = showHud;
        this.field = field;
    }

    @Override
    public void run() {
        // Dispatch the request on the main thread.
        screen.activity.getHandler().post(new RequestDispatchRunnable(this));
    }

}
