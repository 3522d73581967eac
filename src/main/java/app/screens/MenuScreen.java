/*
 * Side-menu screen. After the base binding, it marks the first MenuButtonView active and adds a
 * hidden "Close Menu" text button at the end. revealCloseButton shows that button only when a
 * screen reader is on. Actions from menu buttons are tracked, and then run only after the side
 * menu has finished closing.
 */
package app.screens;

import app.base.BaseScreen;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButtonView;

public final class MenuScreen extends BaseScreen {
    private TextView closeMenuButton;

    /**
     * Marks the first MenuButtonView active without clearing the others; does nothing if the
     * contentLayout holds none.
     */
    private void activateFirstItem() {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof MenuButtonView) {
                ((MenuButtonView) child).setActive(true);
                break;
            }
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        activateFirstItem();
        // Created on every bind. It stays GONE until revealCloseButton shows it for screen-reader
        // users.
        closeMenuButton = new TextView(hostActivity);
        if (SdkCore.sessionListener != null) {
            closeMenuButton.setText(SdkCore.sessionListener.getLocalizedString("Close Menu button."));
        }
        closeMenuButton.setTextColor(Color.WHITE);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sideMenu.close(new MainActivity.MenuCallback() {
                    @Override
                    public void run() {
                        // Nothing to do once the menu is closed.
                    }
                });
            }
        });
        closeMenuButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeMenuButton.setVisibility(View.GONE);
        // Appended last, so it always follows every menu item in the contentLayout.
        contentLayout.addView(closeMenuButton);
    }

    @Override
    public void onFieldAction(final Action action, final Field2 field) {
        // Actions from menu buttons wait for the close callback. Other actions run at once through
        // the base class.
        if (field != null && field.view != null && field.view instanceof MenuButtonView) {
            // Only buttons with a non-empty title are tracked, under the "Menu" category.
            if (SdkCore.sessionListener != null && !field.title.isEmpty()) {
                SdkCore.sessionListener.trackEventSimple(field.title, "Menu", "");
            }
            activity.sideMenu.close(new MainActivity.MenuCallback() {
                @Override
                public void run() {
                    // MenuScreen.super is needed inside the anonymous callback to reach
                    // BaseScreen's handler rather than this override.
                    MenuScreen.super.onFieldAction(action, field);
                }
            });
        }
        else {
            super.onFieldAction(action, field);
        }
    }

    /**
     * Does nothing without a screen reader. With one, it shows the close button and sends focus to
     * the first menu button.
     */
    public void revealCloseButton() {
        if (SdkCore.isScreenReaderEnabled()) {
            if (closeMenuButton != null) {
                closeMenuButton.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View child = contentLayout.getChildAt(i);
                if (child instanceof MenuButtonView) {
                    MenuButtonView button = (MenuButtonView)child;
                    button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        }
    }

    /**
     * Makes only the matching MenuButtonView active. If child is not one of them, every menu
     * button becomes inactive.
     */
    public void setActiveChild(View child) {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View v = contentLayout.getChildAt(i);
            if (v instanceof MenuButtonView) {
                if (v == child) {
                    ((MenuButtonView)v).setActive(true);
                }
                else {
                    ((MenuButtonView)v).setActive(false);
                }
            }
        }
    }
}
