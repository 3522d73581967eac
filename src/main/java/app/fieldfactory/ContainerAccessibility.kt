/*
 * Builds the spoken text for a container field view: a fixed name, a state made from the labels of
 * the inner fields of the first layout, and a hint whose activation part appears only while the
 * view is enabled.
 */
package app.fieldfactory

import accessibility.ViewAccessibilityDelegate
import android.view.View
import com.gardafen.members.sdk.data.Field2

internal class ContainerAccessibility internal constructor(view: View, private val container: FieldContainerView) :
    ViewAccessibilityDelegate<View>(view) {

    /**
     * Label of an inner field: its title when that is non-blank, otherwise its text.
     */
    object ContainerTitleSelector : (Field2) -> CharSequence {
        override fun invoke(field: Field2): CharSequence {
            return if (!field.title.isNullOrBlank()) {
                field.title
            }
            else
                field.text
        }
    }

    override val nameDescription: String get() {
        return "Container".formatString()
    }

    override val stateDescription: String get() {
        // A null anywhere in this chain, or no layouts, leaves only the disabled suffix.
        val content = container.field?.fieldLayouts?.firstOrNull()?.containerFields
            ?.joinToString(". ", transform = ContainerTitleSelector)
        return (content ?: "") + if (!accessibleView.isEnabled) "Disabled".formatString() else ""
    }

    override val hintDescription: String get() {
        return "%s. %s".formatString("Swipe right to navigate inner views",
            if (accessibleView.isEnabled) "Double tap to activate" else "")
    }
}
