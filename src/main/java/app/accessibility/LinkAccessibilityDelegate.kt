package app.accessibility

import accessibility.ViewAccessibilityDelegate
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.rows.ExpandableMessageRow

/**
 * Text inside an expandable message row: read as its text, and a tap on it is a tap on the row,
 * which expands or collapses it.
 */
class LinkAccessibilityDelegate(view: TextView, private val row: ExpandableMessageRow) :
    ViewAccessibilityDelegate<TextView>(view) {

    override val labelText: String?
        get() = accessibleView.text?.toString()

    override val hintDescription: String?
        get() = (if (row.isSelectable) "Double tap to expand" else "Double tap to collapse").formatString()

    override fun dispatchNodeInfo(host: View, nodeInfo: AccessibilityNodeInfoCompat) {
        super.dispatchNodeInfo(host, nodeInfo)
        nodeInfo.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        nodeInfo.isClickable = true
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            return row.performClick()
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
