/*
 * Blocks accessibility focus on a host view through its accessibility delegate and passes every
 * other action and event on to the default behaviour. MainActivity.instance is read only for focus
 * actions and for hover-enter or focus events, so it must be set before any of those arrive.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

public class AccessibilityGuard extends View.AccessibilityDelegate {

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // refuse accessibility focus requests while accessibility is enabled or the user is logged in
        if(
                action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS &&
                (MainActivity.instance.accessibilityEnabled || SdkCore.isLoggedIn)
        ) {
            // Skipping super keeps focus off the host and reports the action as not performed.
            return false;
        }
        else {
            return super.performAccessibilityAction(host, action, args);
        }
    }

    // Suppress hover enter and accessibility focus events while accessibility is enabled
    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if(
                (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER ||
                 eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) &&
                 MainActivity.instance.accessibilityEnabled
        ) {
            // The logged-in flag plays no part here, unlike in performAccessibilityAction.
            return;
        }
        else {
            super.sendAccessibilityEvent(host, eventType);
        }
    }
}
