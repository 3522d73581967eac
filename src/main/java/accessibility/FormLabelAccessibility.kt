/*
 * Describes a field's label row. hasAction (the field's action, a click listener, or a click
 * listener on the view) decides whether the row is spoken as a button with an activation hint, and
 * whether the inherited step removes its click action.
 */
package accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field2

/**
 * A row showing a field's label: read as the label, and as a button when a tap runs the field.
 */
class FormLabelAccessibility(view: View, data: Field2?, private val label: TextView?) :
    ActionableViewAccessibility<View>(view, data) {

    /**
     * Blank values are skipped: the accessibility label comes first, then the label text, then the
     * title.
     */
    override val labelDescription: String?
        get() = data?.accessibilityLabel?.takeUnless { it.isBlank() }
            ?: label?.text?.toString()?.takeUnless { it.isBlank() }
            ?: data?.title?.takeUnless { it.isBlank() }

    override val roleDescription: String?
        get() = if (hasAction) "button".formatString() else null

    override val hintDescription: String?
        get() = if (hasAction) "Double tap to activate".formatString() else null

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        if (hasAction) nodeInfo.className = Button::class.qualifiedName
    }
}
