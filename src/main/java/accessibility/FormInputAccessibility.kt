/*
 * Builds spoken descriptions for a form text input inside a FormFieldView2 container. The role is
 * a fixed input-box text and the label is picked from the field data. The state combines the
 * container's helper-text format hint with an error, blank, masked or literal value. Node text is
 * cleared along with the actions, so the value is heard only through the state description.
 */
package accessibility

import android.view.View
import app.ui2.fixDateFormat
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView2
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

class FormInputAccessibility(
    activity: BaseActivity,
    private val containerView: FormFieldView2,
    view: FormEditText,
    data: Field2?
) :
    ActionableViewAccessibility<FormEditText>(view, data) {

    override val roleDescription: String?
        get() = "Input box".formatString()

    override val labelDescription: String?
        get() = data?.let { field ->
            field.title?.takeUnless { it.isBlank() } ?: field.text?.takeUnless { it.isBlank() }
            ?: field.name?.takeUnless { it.isBlank() }
        }

    override fun clearAccessibilityActions(host: View, info: AccessibilityNodeInfoCompat) {
        super.clearAccessibilityActions(host, info)
        info.setText(null)
    }

    override val stateDescription: String?
        get() {
            // A hint such as "Expected format X." gets ". " appended, which yields a doubled
            // period. With no hint, ret is empty.
            var ret = formatHint()?.let { if (it.isEmpty()) "" else "$it. " }.orEmpty()

            // A visible error icon wins over blank text, and blank text wins over masking. So an
            // empty password field is read as blank, not as a zero-character value.
            ret = when {
                containerView.errorIcon.visibility == View.VISIBLE -> {
                    ret + "Invalid entry.".formatString()
                }
                accessibleView.text.isNullOrEmpty() -> {
                    ret + "Blank".formatString()
                }
                data?.params?.contains("TDFieldOptionPassword") == true -> {
                    // The masked value is announced without the expected-format hint
                    "Text masked".formatString() + ". " + "Value: %s characters".formatString(
                        accessibleView.text.length
                    )
                }
                else -> ret + "Value: %s".formatString(accessibleView.text)
            }

            return ret
        }

    /**
     * Trims the helper text, drops it if blank, applies fixDateFormat, then wraps the result in
     * the expected-format message.
     */
    private fun formatHint(): String? {
        return containerView.labelView?.helperText?.toString()?.trim()
            ?.takeUnless { it.isBlank() }
            ?.fixDateFormat()
            ?.let { "Expected format %s.".formatString(it) }
    }

}
