/*
 * Wraps an optional existing accessibility delegate so each overridden call forwards to it, or to
 * the default behaviour when there is none, while also notifying registered listeners. Only two
 * hooks notify. Populating an event runs the event listeners, and initializing node info runs the
 * info listeners. Each runs after the wrapped or default handling has filled in its data, so
 * listeners can change it. The listener lists belong to the AccessibilityListeners interface, and
 * setAccessibilityDelegate keeps appending to them after construction.
 */
package app.ui2

import accessibility.AccessibilityListeners
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat

internal class ChainedAccessibilityDelegate(
    private val delegate: AccessibilityDelegateCompat?,
    onEvent: ((view: View, event: AccessibilityEvent) -> Unit)?,
    onInfo: ((view: View, nodeInfo: AccessibilityNodeInfoCompat) -> Unit)?) :
    AccessibilityDelegateCompat(), AccessibilityListeners
{
    override val eventListeners: MutableList<(view: View, event: AccessibilityEvent) -> Unit> = ArrayList()
    override val infoListeners: MutableList<(view: View, nodeInfo: AccessibilityNodeInfoCompat) -> Unit> = ArrayList()

    init
    {
        // Constructor callbacks go through the same add methods that later
        // setAccessibilityDelegate calls use.
        onEvent?.let { addAccessibilityEventListener(it) }
        onInfo?.let { addInfoListener(it) }
    }

    // For the Boolean methods the elvis falls back to the default only when there is no delegate,
    // because a delegate's Boolean result is never null.
    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean
        = delegate?.dispatchPopulateAccessibilityEvent(host, event)
            ?: super.dispatchPopulateAccessibilityEvent(host, event)

    // The listeners are notified whether or not a wrapped delegate exists
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) =
            (if (delegate == null) super.onPopulateAccessibilityEvent(host, event)
            else delegate.onPopulateAccessibilityEvent(host, event))
                .also { dispatchEvent(host, event) }

    // Info listeners run after the node is initialized, so their changes, such as the Button class
    // name, override what the default or wrapped delegate set.
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) =
            (if (delegate == null) super.onInitializeAccessibilityNodeInfo(host, info)
            else delegate.onInitializeAccessibilityNodeInfo(host, info))
                .also { dispatchNodeInfo(host, info) }

    // Unlike populating, initializing an event notifies no listeners.
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) =
            if (delegate == null) super.onInitializeAccessibilityEvent(host, event)
            else delegate.onInitializeAccessibilityEvent(host, event)

    override fun onRequestSendAccessibilityEvent(host: ViewGroup?, child: View?, event: AccessibilityEvent): Boolean
            = delegate?.onRequestSendAccessibilityEvent(host, child, event)
            ?: super.onRequestSendAccessibilityEvent(host, child, event)

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean
            = delegate?.performAccessibilityAction(host, action, args)
            ?: super.performAccessibilityAction(host, action, args)

    override fun sendAccessibilityEvent(host: View, eventType: Int) =
            if (delegate == null) super.sendAccessibilityEvent(host, eventType)
            else delegate.sendAccessibilityEvent(host, eventType)

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) =
            if (delegate == null) super.sendAccessibilityEventUnchecked(host, event)
            else delegate.sendAccessibilityEventUnchecked(host, event)

    // Here the elvis also falls back when the wrapped delegate returns a null provider, not only
    // when there is no delegate.
    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat?
            = delegate?.getAccessibilityNodeProvider(host)
            ?: super.getAccessibilityNodeProvider(host)
}
