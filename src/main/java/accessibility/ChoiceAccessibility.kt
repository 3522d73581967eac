package accessibility

import android.view.View
import android.widget.TextView

/**
 * A row that opens a choice dialog: read as its label and the selected option; the hint is only
 * given while the choice can be changed.
 */
class ChoiceAccessibility(view: View, private val label: TextView, private var editable: Boolean) :
    ViewAccessibilityDelegate<View>(view) {

    private var selectedOption: String? = null

    fun setSelectedOption(option: String?) {
        selectedOption = option
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    override val labelDescription: String?
        get() = label.text?.toString()

    override val stateDescription: String?
        get() = selectedOption?.takeUnless { it.isBlank() }?.let { "Selected: %s".formatString(it) }

    override val hintDescription: String?
        get() = if (editable) "Double tap to change".formatString() else null
}
