/*
 * Attaches an accessibility delegate that reports a view as a button and gives a localized
 * announcement as its state description. The factory builds the delegate and installs it on the
 * view. Each later change to the announcement calls announceDescription.
 */
package accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import usage.StringTransformer
import kotlin.properties.Delegates

class AnnouncementAccessibility(view: View, unlocalizedAnnouncement: String?, private val stringResource: StringTransformer) :
    ViewAccessibilityDelegate<View>(view) {

    /**
     * Every assignment calls announceDescription, even one with the same value. The value passed
     * to the constructor is stored without calling it.
     */
    var unlocalizedAnnouncement: String? by Delegates.observable(unlocalizedAnnouncement) { _, _, _ ->
        announceDescription()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The params are ignored, so the whole string goes through stringResource.transform and any
     * placeholders stay unfilled.
     */
    override fun String.formatString(vararg params: Any): String = stringResource.transform(this)

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        nodeInfo.setClassName((Button::class.qualifiedName))
    }

    override val stateDescription: String?
        get() = unlocalizedAnnouncement?.formatString()

    companion object {

        @JvmStatic
        fun create(view: View, stringResource: StringTransformer, unlocalizedAnnouncement: String?) =
            AnnouncementAccessibility(view, unlocalizedAnnouncement, stringResource)
                .also { ViewCompat.setAccessibilityDelegate(view, it) }
    }
}
