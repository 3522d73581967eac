/*
 * Draws a text cell with a rounded outline in the primary color, plus a fill of the same color
 * whose alpha is animated. `select` fades the fill in and blends the text from black to white over
 * 200 ms, and `deselect` reverses both. The animator and `onDraw` share the fill paint's alpha,
 * and `onDraw` draws the fill only while that alpha is above zero.
 */
package com.gardafen.members.sdk.views.calendar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.TextView
import app.ui.ColorHelper
import com.gardafen.members.sdk.SdkCore
import kotlin.math.roundToInt

class SelectableTextView(context: Context?) : TextView(context) {

    private val fillPaint = Paint()
    private val strokePaint = Paint()

    init {
        fillPaint.isAntiAlias = true
        fillPaint.color = ColorHelper.getPrimaryColor(this.context)
        // Starts fully transparent, so an unselected cell shows only its outline.
        fillPaint.alpha = 0
        fillPaint.style = Paint.Style.FILL

        strokePaint.isAntiAlias = true
        strokePaint.color = ColorHelper.getPrimaryColor(this.context)
        strokePaint.style = Paint.Style.STROKE
        // Stroke width scales with `SdkCore.defaultFontSize`.
        strokePaint.strokeWidth = 1 * SdkCore.defaultFontSize
    }

    fun deselect() {
        animateTo(false)
    }

    fun select() {
        animateTo(true)
    }

    private fun animateTo(state: Boolean) {
        // The animated value always runs from 0 to 1. Selecting maps it to fill alpha 0→255, and
        // deselecting maps it to 255→0. At 0.5 both give round(127.5) = 128.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 200
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            if (state) {
                fillPaint.alpha = (value * 255).roundToInt()
                setTextColor(
                    ColorHelper.blendColors(
                        Color.BLACK,
                        Color.WHITE,
                        value
                    )
                )
            } else {
                fillPaint.alpha = ((1 - value) * 255).roundToInt()
                setTextColor(
                    ColorHelper.blendColors(
                        Color.WHITE,
                        Color.BLACK,
                        value
                    )
                )
            }

            // Forces a redraw so `onDraw` picks up the new fill alpha.
            invalidate()
        }
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {

        val radius = 10 * SdkCore.defaultFontSize
        // The left and top edges are inset by half the stroke width, so the stroke is not clipped
        // at those edges.
        canvas.drawRoundRect(
            strokePaint.strokeWidth / 2,
            strokePaint.strokeWidth / 2,
            width - strokePaint.strokeWidth,
            height - strokePaint.strokeWidth,
            radius,
            radius,
            strokePaint
        )
        if (fillPaint.alpha > 0) {
            canvas.drawRoundRect(
                strokePaint.strokeWidth / 2,
                strokePaint.strokeWidth / 2,
                width - strokePaint.strokeWidth,
                height - strokePaint.strokeWidth,
                radius,
                radius,
                fillPaint
            )
        }

        // Text is drawn after the shapes, so it sits on top of the fill.
        super.onDraw(canvas)
    }
}
