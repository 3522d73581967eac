package app.base;

import android.view.View;
import android.widget.TextView;

/**
 * A screen laid out as one fitted form (the PIN pad): it lays itself out again whenever its size
 * changes, refreshes its keys with the fonts, and can hide itself with a callback.
 */
public class BaseFormScreen extends BaseScreen {
    /** The form's header text, set by the subclass once its fields are bound. */
    public TextView headerTextView;

    private int laidOutWidth;
    private int laidOutHeight;

    @Override
    public void attachTo(ScreenNavigator navigator, View view) {
        super.attachTo(navigator, view);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                if (width > 0 && height > 0 && (width != laidOutWidth || height != laidOutHeight)) {
                    laidOutWidth = width;
                    laidOutHeight = height;
                    layoutPinScreen(width, height);
                }
            }
        });
    }

    /** Fits the form into the screen's width and height (pixels). */
    public void layoutPinScreen(int width, int height) {
    }

    @Override
    public void refreshFonts() {
        super.refreshFonts();
        refreshKeyBackgrounds();
    }

    /** Redraws the keys for the current font size. */
    public void refreshKeyBackgrounds() {
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFingerprintButton();
    }

    /** Shows or hides the fingerprint key as the device allows now. */
    public void updateFingerprintButton() {
    }

    /**
     * Hides the form: a modal form closes its modal, a pushed one is popped. The callback runs
     * once the form is gone.
     */
    public void hideWithCallback(Runnable callback) {
        ScreenNavigator parent = navigator.getParentController();
        if (parent != null) {
            parent.dismissModalWithCallback(callback);
        } else {
            navigator.popScreen(true, false, null);
            if (callback != null) {
                callback.run();
            }
        }
    }
}
