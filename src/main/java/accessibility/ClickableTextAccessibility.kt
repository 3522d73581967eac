/*
 * Presents a text view as a button only while it has click listeners: role, label and hint are set
 * then and are null otherwise. Separately, isActionable decides whether the node's class name
 * becomes Button.
 */
package accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class ClickableTextAccessibility @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = { false }
) : ViewAccessibilityDelegate<TextView>(view) {

    override val roleDescription: String?
        get() =
            if(accessibleView.hasOnClickListeners()) "button".formatString() else null

    override val labelDescription: String?
        get() = accessibleView.takeIf(TextView::hasOnClickListeners)?.text?.toString()

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)

        // The lambda is evaluated on each node info dispatch, so one that reads live state can
        // change the reported class over time.
        if(isActionable()){
            nodeInfo.setClassName(Button::class.qualifiedName)
        }
    }

    override val hintDescription: String?
        get() = if(accessibleView.hasOnClickListeners()) "Double tap to activate.".formatString() else null

    companion object ClickableTextCompanion
}
