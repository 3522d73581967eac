/*
 * Copies the text settings of a Layout onto a view's text: typeface, size, alignment, letter
 * spacing and line-height multiplier, each only when the layout sets it. A TextView is styled
 * directly, a CallToActionView through its label, and any other view is left unchanged.
 */
@file:JvmName("FieldTextStyler")

package app.fieldfactory

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.views.CallToActionView

fun applyLayout(fieldView: View, layout: Layout) {
    val textView = when (fieldView) {
        is TextView -> fieldView
        is CallToActionView -> fieldView.label
        else -> return
    }

    layout.font?.let {
        textView.typeface = it.getTypeface()
    }

    layout.fontSize?.let {
        val textSize = it.toFloat()
        val textSizeMax = layout.fontSizeMax
        if (textSizeMax != null) {
            // The cap is never below the base size, so maxScale is at least 1.
            val textSizeFinal = if (textSizeMax.toFloat() < textSize) textSize else textSizeMax.toFloat()
            val metrics = textView.context.resources.displayMetrics
            // Scale with the user's font scale, but never beyond the maximum size
            val maxScale = textSizeFinal / textSize
            var fontScale = metrics.scaledDensity / metrics.density
            if (fontScale > maxScale) fontScale = maxScale
            // Example: size 16, max 20, density 2, scaledDensity 3 gives fontScale 1.5, capped to
            // 1.25, so 2 × 16 × 1.25 = 40 px.
            val sp = metrics.density * textSize * fontScale
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp)
        } else {
            // Without a maximum, the sp unit follows the user's font scale with no cap.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        }
    }

    layout.textAlign?.let {
        when (it) {
            TextAlign.LEFT -> textView.gravity = Gravity.LEFT
            TextAlign.CENTER -> textView.gravity = Gravity.CENTER
            TextAlign.RIGHT -> textView.gravity = Gravity.RIGHT
        }
    }

    layout.letterSpacing?.let {
        textView.letterSpacing = it.toFloat()
    }

    layout.lineHeight?.let {
        // The layout value is a multiplier with no extra spacing added.
        textView.setLineSpacing(0F, it.toFloat())
    }
}
