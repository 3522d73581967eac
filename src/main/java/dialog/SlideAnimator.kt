package dialog

import android.animation.ValueAnimator
import android.view.View

/**
 * A ValueAnimator for a slide: its update callback gets the animated position and the fraction of
 * the animation done. It counts as running from the moment it is scheduled by [triggerOnLayout].
 */
class SlideAnimator : ValueAnimator() {

    private var pendingLayout = false

    fun onUpdate(block: (position: Float, progress: Float) -> Unit) {
        addUpdateListener { block(it.animatedValue as Float, it.animatedFraction) }
    }

    fun startAnimation() {
        pendingLayout = false
        start()
    }

    override fun isRunning(): Boolean = pendingLayout || super.isRunning()

    companion object {
        /**
         * Sets the animator up and starts it on the view's next layout, when its size is known.
         */
        fun triggerOnLayout(view: View, setup: SlideAnimator.() -> Unit): SlideAnimator {
            val animator = SlideAnimator()
            animator.pendingLayout = true
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    animator.setup()
                    animator.startAnimation()
                }
            })
            view.requestLayout()
            return animator
        }
    }
}
