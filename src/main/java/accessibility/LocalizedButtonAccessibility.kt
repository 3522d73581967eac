/*
 * Makes an IconButton read as a button. Its localized title is the name, its localized description
 * is the state, and it carries a fixed activate hint. Assigning either text calls
 * announceDescription. The companion builds the delegate and installs it through ViewCompat. find
 * returns the installed delegate so callers can update its texts later.
 */
package accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import usage.IconButton
import usage.StringTransformer
import kotlin.properties.Delegates

class LocalizedButtonAccessibility(view: IconButton, unlocalizedTitle: String?, unlocalizedDescription: String?, private val stringResource: StringTransformer) :
    ViewAccessibilityDelegate<IconButton>(view) {

    /**
     * Every assignment, even one with an unchanged value, calls announceDescription. Constructor
     * values do not call it.
     */
    var unlocalizedTitle: String? by Delegates.observable(unlocalizedTitle) { _, _, _ ->
        announceDescription()
    }
    var unlocalizedDescription: String? by Delegates.observable(unlocalizedDescription) { _, _, _ ->
        announceDescription()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override val nameDescription: String?
        get() = unlocalizedTitle?.formatString()

    /**
     * The params are ignored, so every string, placeholders included, goes through
     * stringResource.transform as a whole.
     */
    override fun String.formatString(vararg params: Any): String = stringResource.transform(this)

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        nodeInfo.setClassName((Button::class.qualifiedName))
    }

    override val stateDescription: String?
        get() = unlocalizedDescription?.formatString()

    override val hintDescription: String?
        get() = "Double tap to activate".formatString()

    companion object ButtonAccessibility {

        // Installs a delegate with no description, so stateDescription stays null until
        // unlocalizedDescription is assigned.
        @JvmStatic
        fun create(view: IconButton, stringResource: StringTransformer, unlocalizedTitle: String?) =
            createWithDescription(view, stringResource, unlocalizedTitle)

        // Returns null when the view has no delegate or has one of another type.
        @JvmStatic
        fun find(view: IconButton): LocalizedButtonAccessibility? =
            ViewCompat.getAccessibilityDelegate(view) as? LocalizedButtonAccessibility

        @JvmStatic
        fun createWithDescription(
            view: IconButton,
            stringResource: StringTransformer,
            unlocalizedTitle: String? = null,
            unlocalizedDescription: String? = null
        ) = LocalizedButtonAccessibility(view, unlocalizedTitle, unlocalizedDescription, stringResource)
            .also { ViewCompat.setAccessibilityDelegate(view, it) }
    }
}
