/*
 * Presents a row made of a label and an image as a checkbox. The image's selected flag stands for
 * the checked state, both in the spoken state text and in the node's checkable and checked fields.
 */
package accessibility

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A row with a label and a check image: read as the label, a checkbox, and the image's selected
 * state.
 */
class CheckAccessibilityDelegate(view: View, private val label: TextView, private val checkView: ImageView) :
    ViewAccessibilityDelegate<View>(view) {

    /**
     * A null text leaves the node's own content description in place.
     */
    override val labelDescription: String?
        get() = label.text?.toString()

    override val roleDescription: String?
        get() = "checkbox".formatString()

    /**
     * Read from checkView each time a node info is built, so a new selection shows in the next
     * node info.
     */
    override val stateDescription: String?
        get() = (if (checkView.isSelected) "selected" else "not selected").formatString()

    override val hintDescription: String?
        get() = "Double tap to activate".formatString()

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        // After the base has filled in the descriptions, these three lines make the node a checked
        // or unchecked checkbox.
        nodeInfo.className = CheckBox::class.qualifiedName
        nodeInfo.isCheckable = true
        nodeInfo.isChecked = checkView.isSelected
    }
}
