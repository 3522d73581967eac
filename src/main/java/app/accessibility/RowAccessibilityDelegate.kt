/*
 * Reads a list row as one Button node. For an ExpandableMessageRow, its isSelectable flag picks
 * both the state and the hint: selectable means collapsed with an expand hint, otherwise expanded
 * with a collapse hint. Other rows get only the activation hint and no state.
 */
package app.accessibility

import accessibility.ViewAccessibilityDelegate
import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.cells.ListRow
import com.gardafen.members.sdk.views.rows.ExpandableMessageRow
import com.gardafen.members.sdk.views.rows.TableRow

/**
 * A list row read as one button: its accessibility label (or its name), and for a row that
 * expands, whether it is expanded.
 */
class RowAccessibilityDelegate(row: TableRow, private val rowData: ListRow) :
    ViewAccessibilityDelegate<TableRow>(row) {

    /**
     * A null or blank accessibility label falls back to nameLabel, which may itself be null.
     */
    override val labelDescription: String?
        get() = rowData.getAccessibilityLabel()?.takeUnless { it.isBlank() } ?: rowData.nameLabel

    /**
     * For rows that are not expandable, a null state leaves the node's own state description.
     */
    override val stateDescription: String?
        get() = if (accessibleView is ExpandableMessageRow)
            (if (accessibleView.isSelectable) "Collapsed" else "Expanded").formatString()
        else null

    override val hintDescription: String?
        get() = if (accessibleView is ExpandableMessageRow)
            (if (accessibleView.isSelectable) "Double tap to expand" else "Double tap to collapse").formatString()
        else "Double tap to activate".formatString()

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        nodeInfo.className = Button::class.qualifiedName
    }
}
