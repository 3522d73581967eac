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
            DelayedLoadFragment.this.finishLoading();
        }
    };

    @Override
    public void onHidden() {
        activity.getMainHandler().removeCallbacks(delayedLoader);
    }

    /**
     * Each event posts another delayed load; removeCallbacks in onHidden and onClosed drops every
     * pending copy.
     */
    @Override
    public void onEvent(AppEvent appEvent, HashMap<EventSource, Object> objectHashMap) {
        //
        // Send event to the super first to prepare the fragment and trigger appropriate callbacks.
        //
        super.onEvent(appEvent, objectHashMap);

        // Localizer strings reload on each event only when this resource flag is set.
        if (MainActivity.instance.getResources().getBoolean(BoolRes.refreshLocalizer)) {
            SdkCore.localizer.refresh();
        }

        KinsaDataScreen.kinsaData = null;

        //
        // Finish loading after a short delay
        //
        activity.getMainHandler().postDelayed(delayedLoader, 1500);
    }

    @Override
    public void onClosed() {
        activity.getMainHandler().removeCallbacks(delayedLoader);
    }

}
