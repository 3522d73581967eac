package app.base;

import app.events.AppEvent;
import app.events.EventSource;
import app.res.BoolRes;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.util.HashMap;

import app.screens.KinsaDataScreen;

/**
 * Screen that finishes loading after a short delay.
 */
public final class DelayedLoadFragment extends BaseScreen {
    /**
     * Kept in a field so the same instance can be removed from the handler.
     */
    private Runnable delayedLoader = new Runnable() {
        @Override
        public void run() {
            DelayedLoadFragment.this.continueToNext();
        }
    };

    @Override
    public void onHide() {
        activity.getHandler().removeCallbacks(delayedLoader);
    }

    /**
     * Each event restarts the delayed load; removeCallbacks in onHide and onStop drops every
     * pending copy.
     */
    @Override
    public void onAppEvent(AppEvent appEvent, HashMap<EventSource, Object> objectHashMap) {
        //
        // Send event to the super first to prepare the fragment and trigger appropriate callbacks.
        //
        super.onAppEvent(appEvent, objectHashMap);

        // Localizer strings reload on each event only when this resource flag is set.
        if (MainActivity.instance.getResources().getBoolean(BoolRes.refreshLocalizer)) {
            SdkCore.sessionListener.refresh();
        }

        KinsaDataScreen.kinsaData = null;

        //
        // Finish loading after a short delay
        //
        activity.getHandler().removeCallbacks(delayedLoader);
        activity.getHandler().postDelayed(delayedLoader, 1500);
    }

    @Override
    public void onStop() {
        activity.getHandler().removeCallbacks(delayedLoader);
    }

}
