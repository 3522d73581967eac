/*
 * Extension functions for a view's accessibility: a depth-first search for the
 * accessibility-focused view, a call that moves that focus, and helpers that attach event and
 * node-info callbacks. Callbacks are chained through one delegate per view. The first call wraps
 * whatever delegate the view already has. Later calls add to that wrapper's listener lists instead
 * of wrapping again.
 */
package app.ui2

import accessibility.AccessibilityListeners
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children

/**
 * Makes accessibility services treat the view as a button by setting its node class name to
 * Button's qualified name.
 */
fun View.setButtonRole()
    = setAccessibilityDelegate(onInfo = { _: View, info ->
        info.className = Button::class.qualifiedName
    })

/**
 * Returns this view if it holds accessibility focus, otherwise the first focused descendant in
 * depth-first child order, or null when none has it.
 */
internal fun View.findAccessibilityFocused(): View?
{
    if (isAccessibilityFocused)
        return this

    if (this is ViewGroup)
        for (child in children)
        {
            val a11yFocus = child.findAccessibilityFocused()

            if (a11yFocus != null)
                return a11yFocus
        }

    return null
}

/**
 * Both the focus action and the focused event are issued whatever the action returns.
 */
internal fun View.requestAccessibilityFocus()
{
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
}

internal fun View.setAccessibilityDelegate(
    // Provides chaining of accessibility delegate functional callbacks on View methods.
    onEvent: ((view: View, event: AccessibilityEvent) -> Unit)? = null,
    onInfo: ((view: View, nodeInfo: AccessibilityNodeInfoCompat) -> Unit)? = null
)
{
    // A delegate that already implements AccessibilityListeners just gets the callbacks added. Any
    // other delegate, or null, is wrapped so its behaviour is kept.
    val current = ViewCompat.getAccessibilityDelegate(this)

    if (current !is AccessibilityListeners)
        ViewCompat.setAccessibilityDelegate(
            this, ChainedAccessibilityDelegate(current, onEvent, onInfo))
    else
    {
        onEvent?.let { current.addAccessibilityEventListener(it) }
        onInfo?.let { current.addInfoListener(it) }
    }
}

internal fun View.updateAccessibilityInfo(block: (view: View, info: AccessibilityNodeInfoCompat) -> Unit)
    = setAccessibilityDelegate(onInfo = block)
