/*
 * Starts the modal slide-in on the modal container's first layout change. It fills the screen's
 * stored values with tracking off, then animates the container's translation from its full height
 * to 0 over 250 ms; SlideUpdateListener moves it, and SlideEndListener finishes up.
 */
package app.base;

import android.animation.ValueAnimator;
import android.view.View;

import app.ui.FieldHost;

import com.gardafen.members.sdk.SdkCore;

class SlideInLayoutListener implements View.OnLayoutChangeListener
{
    final ScreenNavigator navigator;
    final BaseScreen screen;
    final FieldHost callback;

    SlideInLayoutListener(ScreenNavigator _navigator, BaseScreen _screen, FieldHost _callback)
    {
        this.navigator = _navigator;
        this.screen = _screen;
        this.callback = _callback;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Starting at the container's own height puts it just out of place below; for example, a
        // 1200 px container starts 1200 px down.
        int modalHeight = navigator.modalContainer.getHeight();
        ValueAnimator a = ValueAnimator.ofFloat(modalHeight, 0);
        a.setDuration(250);
        a.addUpdateListener(new SlideUpdateListener(this));
        SdkCore.trackingEnabled = false;
        this.screen.fillStoredValues();

        a.start();
        a.addListener(new SlideEndListener(this));
        // Removing itself stops later layout passes from starting another slide.
        navigator.modalContainer.removeOnLayoutChangeListener(this);
    }
}
