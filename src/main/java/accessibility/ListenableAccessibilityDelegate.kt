package accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import f0.b_2

open class ListenableAccessibilityDelegate : AccessibilityDelegateCompat(), AccessibilityListeners {

    /**
     * Both lists are handed out as-is through the getters, so callers add and remove listeners
     * directly.
     */
    private val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = ArrayList()
    private val nodeInfoListeners: MutableList<(View, b_2) -> Unit> = ArrayList()

    override fun getInfoListeners() = nodeInfoListeners

    override fun getEventListeners() = eventListeners

    /**
     * Listeners run after the superclass on every call.
     */
    override fun j(host: View, event: AccessibilityEvent) {
        super.j(host, event)
        dispatchEvent(host, event)
    }

    override fun k(host: View, info: b_2) {
        super.k(host, info)
        dispatchNodeInfo(host, info)
    }

}
