/*
 * Describes a field's button to accessibility services as a Button class node. Passing { true } as
 * isActionable makes hasAction always true, so the inherited step never removes the click action.
 */
package accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field2

/**
 * A field's button: read as its label, a button, disabled when it is, with the activation hint.
 */
class ButtonAccessibility(view: View, data: Field2?, private val label: TextView?) :
    ActionableViewAccessibility<View>(view, data, { true }) {

    // The first non-blank of the field's accessibility label, the label view's text and the
    // field's title; null when all three are null or blank.
    override val labelDescription: String?
        get() = data?.accessibilityLabel?.takeUnless { it.isBlank() }
            ?: label?.text?.toString()?.takeUnless { it.isBlank() }
            ?: data?.title?.takeUnless { it.isBlank() }

    // Null while enabled, so the base leaves the node's own state description.
    override val stateDescription: String?
        get() = if (accessibleView.isEnabled) null else "Disabled".formatString()

    // A disabled button gets no hint.
    override val hintDescription: String?
        get() = if (accessibleView.isEnabled) "Double tap to activate".formatString() else null

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        nodeInfo.className = Button::class.qualifiedName
    }
}
