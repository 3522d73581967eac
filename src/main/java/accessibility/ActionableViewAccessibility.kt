package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field2

/**
 * A delegate for the view of a field: [data] is the field, and [isActionable] says whether the
 * view does something on a tap beyond what the field's action and click listener tell.
 */
open class ActionableViewAccessibility<V : View> @JvmOverloads constructor(
    view: V,
    val data: Field2?,
    val isActionable: () -> Boolean = { false }
) : ViewAccessibilityDelegate<V>(view) {

    // True when a tap on the view runs the field's action or a click listener.
    protected val hasAction: Boolean
        get() = data?.action != null || data?.clickActionListener != null || isActionable()
                || accessibleView.hasOnClickListeners()

    /**
     * A view that does nothing on a tap offers no click action, so no "double tap" is announced.
     */
    open fun clearAccessibilityActions(host: View, info: AccessibilityNodeInfoCompat) {
        if (!hasAction) {
            info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
            info.isClickable = false
        }
    }

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        clearAccessibilityActions(host, nodeInfo)
        super.dispatchNodeInfo(host, nodeInfo)
    }
}
