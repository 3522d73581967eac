/*
 * Finishes the modal slide-in when its animator ends. It makes the top screen's fields unfocusable
 * unless the presented screen is VideoConsultRoom, drops the container's layer type, sends
 * MODAL_PRESENTED with the top screen as source, hides loading and turns tracking back on.
 */
package app.base;

import android.animation.Animator;
import android.view.View;

import app.events.AppEvent;
import app.events.EventMapFactory;
import app.events.EventSource;

import com.gardafen.members.sdk.SdkCore;

class SlideEndListener implements Animator.AnimatorListener
{
    final SlideInLayoutListener slideIn;

    SlideEndListener(SlideInLayoutListener _s)
    {
        this.slideIn = _s;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {

    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // A null screen or null name skips the focus change, just as VideoConsultRoom does.
        if (this.slideIn.screen.screen != null && this.slideIn.screen.screen.name != null &&
                !this.slideIn.screen.screen.name.equals("VideoConsultRoom"))
        {
            this.slideIn.navigator.setFieldsFocusable(this.slideIn.navigator.screenStack.peek().views, false);
        }

        this.slideIn.navigator.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        this.slideIn.screen.dispatchEvent(AppEvent.MODAL_PRESENTED,
                EventMapFactory.singletonMap(EventSource.FROM_CONTROLLER,
                        this.slideIn.navigator.screenStack.peek()));
        if(this.slideIn.callback != null)
        {
            this.slideIn.callback.hideLoading();
        }
        // SlideInLayoutListener turned tracking off when the slide began, so nothing is tracked
        // while the modal is still moving.
        SdkCore.trackingEnabled = true;

        // The modal click blocker is turned on only while a screen reader is running.
        if (SdkCore.isScreenReaderEnabled())
        {
            this.slideIn.navigator.setModalClickBlocker(true);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {

    }
}
