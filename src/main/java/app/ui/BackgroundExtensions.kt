/*
 * Gives views a distinct background while they hold focus, and finds the nearest ancestor of a
 * given type. applyFocusHighlight picks its approach from the current background: with no
 * background it sets a focus-aware drawable resource, and it wraps a plain color or a gradient in
 * a two-state list from createFocusStateDrawable. An existing state list gets a focused entry only
 * when it has none. Other background types are left unchanged.
 */
@file:JvmName("BackgroundExtensions")

package app.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewParent
import androidx.core.content.res.ResourcesCompat
import app.res.ColorRes
import app.res.DrawableIds

fun View.applyFocusHighlight() {

    when (val current = background) {
        null -> setBackgroundResource(DrawableIds.focusableBackground)
        is ColorDrawable -> {
            val regularColor = current.color
            val highlightColor = ColorHelper.getDarkerShade(regularColor)

            setBackground(
                createFocusStateDrawable(
                    current, ColorDrawable(highlightColor)
                )
            )
        }
        is GradientDrawable -> {
            val buttonPressHighlight =
                ResourcesCompat.getColor(resources, ColorRes.buttonPressHighlight, null)
            setBackground(createFocusStateDrawable(current, ColorDrawable(buttonPressHighlight)))
        }
        is StateListDrawable -> {
            // if statelist background hasnt already been applied background focus color dont reapply
            val savedState = current.state
            // Probes the list by selecting once for the focused state and once for the empty
            // state. If both selections return the same drawable, the list has no separate focused
            // look.
            current.state = intArrayOf(android.R.attr.state_focused)
            val focusedLayer = current.current
            current.state = intArrayOf()
            val hasFocusEntry = current.current !== focusedLayer
            // Restores the saved state so the probing does not change what the view currently
            // shows.
            current.state = savedState
            if (!hasFocusEntry) {
                val buttonPressHighlight =
                    ResourcesCompat.getColor(resources, ColorRes.buttonPressHighlight, null)
                current.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(buttonPressHighlight))
                setBackground(current)
            }
        }
    }

}

fun createFocusStateDrawable(
    regular: Drawable, focused: Drawable
): Drawable {
    // A StateListDrawable uses the first entry that matches. The empty state set matches every
    // state, so it must be added last, or the focused entry would never be chosen.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), focused)
        addState(intArrayOf(), regular)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : ViewParent> View.findParentOfType(parentType: Class<T>): T? {
    // Starts at the direct parent, not the view itself, and returns the nearest match. It returns
    // null once the root's parent is reached.
    var p = parent
    while (p != null) {
        // The unchecked cast follows the isInstance check on the same object.
        if (parentType.isInstance(p)) return p as T
        p = p.parent
    }
    return null
}
