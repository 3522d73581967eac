/*
 * A base accessibility delegate that holds lists of event listeners and node-info listeners. After
 * the default handling, it passes each initialized event and node info to dispatchEvent and
 * dispatchNodeInfo.
 */
package accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class ListenableAccessibilityDelegate : AccessibilityDelegateCompat(), AccessibilityListeners {

    override val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = ArrayList()
    private val nodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> = ArrayList()

    override val infoListeners get() = nodeInfoListeners

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // super runs first, so the dispatch receives the event already filled by the default
        // handling. The same order applies to node info below.
        super.onInitializeAccessibilityEvent(host, event)
        dispatchEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        dispatchNodeInfo(host, info)
    }

}
