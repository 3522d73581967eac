/*
 * Forwards a fields update's result data to the screen's delegate when that delegate is a
 * ScreenListener, then pops this screen whether or not a listener received the data.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.base.BaseScreen;

import app.ui.ScreenListener;

public final class DelegateActionScreen extends BaseScreen {

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent fieldsUpdateEvent) {
        super.onFieldsUpdated(fieldsUpdateEvent);
        if (screen.delegate != null && screen.delegate instanceof ScreenListener)
            ((ScreenListener)screen.delegate).onScreenData(fieldsUpdateEvent.resultData);

        activity.navigator.popScreen(true, false, null);
    }
}
