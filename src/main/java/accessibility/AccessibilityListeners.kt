package accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * An accessibility delegate that hands its events and node infos on to listeners, in the order they
 * were added.
 */
interface AccessibilityListeners {

    val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit>
    val infoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit>

    fun addAccessibilityEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        eventListeners.add(listener)
    }

    fun addInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        infoListeners.add(listener)
    }

    fun dispatchEvent(host: View, event: AccessibilityEvent) {
        eventListeners.forEach { it(host, event) }
    }

    fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        infoListeners.forEach { it(host, nodeInfo) }
    }
}
