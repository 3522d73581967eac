/*
 * Describes a form label to accessibility services. It reports a button role when the field has an
 * action, a click listener, or isActionable returns true. The label comes from the first available
 * source in a priority chain of field and view text. The hint is chosen between activate, links
 * menu and date picker. hasMultipleLinks is computed once at construction. It is then reused both
 * to enable long-press for a links menu and to pick the hint.
 */
package accessibility

import android.view.View
import app.ui.matchesLinkText
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormFieldView2
import com.gardafen.members.sdk.views.FormTextLabelTextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

class FormLabelAccessibility2 @JvmOverloads constructor(
    view: FormTextLabelTextView,
    data: Field2?,
    isActionable: () -> Boolean = { false }
) :
    ActionableViewAccessibility<FormTextLabelTextView>(view, data, isActionable) {
    // True when the label offers links that can be picked from a long-press menu
    private val hasMultipleLinks: Boolean = data?.let { field ->
        val links = field.links
        (field.title != null && !links.isNullOrEmpty()
                && links.any {
            // The flag is true when a titled field has a link other than the formatting marker
            // entry that matchesLinkText accepts, or when there are two or more links of any kind.
            // Null data gives false.
            it.url != "http://bold"
                    && field.matchesLinkText(it)
        }) || (links?.size ?: 0) > 1
    } ?: false

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override val roleDescription: String?
        get() = data?.takeIf { data ->
            data.action != null || data.clickActionListener != null || isActionable()
        }?.run { "button".formatString() }

    override val labelDescription: String?
        get() {
            // accessibilityLabel takes priority. A title flagged in params as HTML, Markdown or
            // link is skipped, so the chain falls through to the view's text and then the field
            // name.
            var label = data?.accessibilityLabel ?: data?.let { field ->
                field.title?.takeUnless {
                    field.params?.contains("TDFieldOptionHTML") == true
                            || field.params?.contains("TDFieldOptionMarkdown") == true
                            || field.params?.contains("TDFieldOptionIsLink") == true
                }
            }
            ?: accessibleView.text?.toString()
            ?: data?.name

            // When the chain gives a blank result, the text of data.view is used if that view is a
            // FormTextLabelTextView. A label that is still blank is returned as null.
            if (label.isNullOrBlank()) {
                val labelView = data?.view
                if (labelView is FormTextLabelTextView) {
                    label = labelView.text.toString()
                }
            }
            return label?.takeUnless { it.isBlank() }
        }

    override fun clearAccessibilityActions(host: View, info: AccessibilityNodeInfoCompat) {
        super.clearAccessibilityActions(host, info)
        // Long-press is changed only for labels with clickable links and non-null data. In all
        // other cases the host's long-click state is left untouched.
        if (accessibleView.isLinkClickable && data != null) {
            if (hasMultipleLinks) {
                host.isLongClickable = true
            } else {
                host.isLongClickable = false
                host.cancelLongPress()
            }
        }
    }

    override val hintDescription: String?
        get() {
            // A single link whose string equals the field text, ignoring case, counts as an
            // action. Such a field gets the activate hint, not the links-menu hint.
            val isFormActionWithText = data?.let { field ->
                field.action != null || field.clickActionListener != null
                        || (field.title != null && !field.links.isNullOrEmpty()
                        && field.links.size == 1
                        && field.links[0].string.equals(field.text.toString(), true))
            } ?: false
            // Looks two parents up for a FormFieldView2 and checks that container's field params,
            // not this label's data.
            val isDatePicker =
                (accessibleView.parent?.parent as? FormFieldView2)?.field?.params?.contains("TDFieldOptionDatePicker") == true
            return when {
                isFormActionWithText -> "Double tap to activate".formatString()
                hasMultipleLinks -> "Double tap and hold for links menu".formatString()
                isDatePicker -> "Double tap to change %s dropdown selection".formatString(nameDescription.orEmpty())
                else -> null
            }
        }
}
