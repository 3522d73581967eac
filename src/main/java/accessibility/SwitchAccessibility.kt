/*
 * Presents a row made of a label and a switch as a Switch node whose checked state follows the
 * switch.
 */
package accessibility

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A row with a label and a switch: read as the label, a switch, and on or off.
 */
class SwitchAccessibility(view: View, private val label: TextView, private val switchView: Switch) :
    ViewAccessibilityDelegate<View>(view) {

    override val labelDescription: String?
        get() = label.text?.toString()

    override val roleDescription: String?
        get() = "switch".formatString()

    override val stateDescription: String?
        get() = (if (switchView.isChecked) "on" else "off").formatString()

    /**
     * A disabled switch gets "Disabled" as its hint rather than as its state, so the state still
     * reads on or off.
     */
    override val hintDescription: String?
        get() = if (switchView.isEnabled) "Double tap to toggle".formatString() else "Disabled".formatString()

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        nodeInfo.className = Switch::class.qualifiedName
        // Set after the base, following switchView.isChecked just as the state text does.
        nodeInfo.isCheckable = true
        nodeInfo.isChecked = switchView.isChecked
    }
}
