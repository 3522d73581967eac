package app.ui;

import org.json.JSONObject;

/**
 * Receives what a screen opened for it hands back: its result data, or its updated field values.
 */
public interface ScreenListener {

    void onScreenData(JSONObject data);

    default void onFieldsUpdated(JSONObject values) {
        onScreenData(values);
    }
}
