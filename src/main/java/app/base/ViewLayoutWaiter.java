/*
 * Waits for a layout pass in which the navigator's top screen has transition views, then posts a
 * PostLayoutRunnable to the main view. It holds what the end of the transition needs: the
 * completion runnable, the saved values and the host callback. AnimationEndListener reads them
 * through PostLayoutRunnable.
 */
package app.base;

import android.view.View;

import app.ui.FieldHost;

import java.util.HashMap;

class ViewLayoutWaiter implements View.OnLayoutChangeListener
{
    final ScreenNavigator navigator;
    final View view;
    final BaseScreen targetScreen;
    final Runnable onComplete;
    final HashMap savedValues;
    final FieldHost callback;

    ViewLayoutWaiter(ScreenNavigator _nav, View _view, BaseScreen _targetScreen,
                     Runnable _onComplete, HashMap _savedValues, FieldHost _callback)
    {
        this.navigator = _nav;
        this.view = _view;
        this.targetScreen = _targetScreen;
        this.onComplete = _onComplete;
        this.savedValues = _savedValues;
        this.callback = _callback;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        ScreenNavigator nav = this.navigator;
        nav.screenStack.peek().contentLayout.getHitRect(nav.screenStack.peek().hitRect);
        // The stack must hold at least two screens; the one below the top is the outgoing screen.
        final BaseScreen screen = nav.screenStack.get(nav.screenStack.size() - 2);
        screen.contentLayout.getHitRect(nav.screenStack.get(nav.screenStack.size() - 2).hitRect);
        nav.currentViews = nav.screenStack.peek().getTransitionViews();
        // Keep waiting until the top screen has its transition views
        if (nav.currentViews == null)
        {
            // The listener stays attached, so the next layout pass tries again.
            return;
        }
        this.view.removeOnLayoutChangeListener(this);
        // The view stays invisible until PostLayoutRunnable sets its alpha back to 1.
        this.view.setAlpha(0);
        // Posting moves the transition setup past the current layout pass.
        nav.hostActivity.getMainView().post(new PostLayoutRunnable(this, screen));
    }
}
