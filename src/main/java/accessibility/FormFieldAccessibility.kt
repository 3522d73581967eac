package accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field2

/**
 * The frame of a form input: read as the field's label, with an optional prefix (e.g. the row
 * number of a repeated field) ahead of its state.
 */
class FormFieldAccessibility(view: View, data: Field2?) : ActionableViewAccessibility<View>(view, data) {

    private var valuePrefix: String? = null

    fun setValuePrefix(prefix: String?) {
        valuePrefix = prefix
    }

    override val labelDescription: String?
        get() = data?.let { field ->
            field.accessibilityLabel?.takeUnless { it.isBlank() }
                ?: field.title?.takeUnless { it.isBlank() }
                ?: field.placeholder?.takeUnless { it.isBlank() }
        }

    override val nameDescription: String?
        get() = listOfNotNull(valuePrefix, labelDescription).takeIf { it.isNotEmpty() }?.joinToString(" ")
}
