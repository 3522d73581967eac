package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Describes one view to accessibility services from the parts a subclass gives: the name (label
 * and label text), role, state and hint. A part left null keeps the view's own value.
 */
abstract class ViewAccessibilityDelegate<V : View>(val accessibleView: V) : ListenableAccessibilityDelegate() {

    protected open val labelDescription: String? get() = null

    protected open val labelText: String? get() = null

    // The label followed by the label text, e.g. "Message from" and "Ann" give "Message from Ann".
    protected open val nameDescription: String?
        get() = listOfNotNull(labelDescription, labelText).takeIf { it.isNotEmpty() }?.joinToString(" ")

    protected open val roleDescription: String? get() = null

    protected open val stateDescription: String? get() = null

    protected open val hintDescription: String? get() = null

    protected open fun String.formatString(vararg params: Any): String =
        if (params.isEmpty()) this else String.format(this, *params)

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        nameDescription?.let { nodeInfo.contentDescription = it }
        roleDescription?.let { nodeInfo.roleDescription = it }
        stateDescription?.let { nodeInfo.stateDescription = it }
        hintDescription?.let { nodeInfo.hintText = it }
        super.dispatchNodeInfo(host, nodeInfo)
    }

    // Speaks the current name and state at once, for a change the user did not make by a gesture.
    protected fun announceDescription() {
        listOfNotNull(nameDescription, stateDescription).filter { it.isNotBlank() }
            .takeIf { it.isNotEmpty() }
            ?.let { accessibleView.announceForAccessibility(it.joinToString(". ")) }
    }
}
