package dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.gardafen.members.sdk.data.Dialog2

/**
 * Swaps the content of a dialog that is already showing: the current content fades out while the
 * next one, already added to the container, fades in and slides up into place. The old content is
 * removed when the swap ends.
 */
class LayoutSwapper(private val container: ViewGroup) {

    fun swap(current: ScrollView?, next: View, data: Dialog2): SlideAnimator {
        val offset = SLIDE_DP * container.resources.displayMetrics.density
        next.alpha = 0F
        next.translationY = offset
        return SlideAnimator().apply {
            setFloatValues(offset, 0F)
            duration = data.duration
            onUpdate { y, progress ->
                next.translationY = y
                next.alpha = progress
                current?.alpha = 1 - progress
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    current?.let { container.removeView(it) }
                }
            })
            startAnimation()
        }
    }

    private companion object {
        const val SLIDE_DP = 40F
    }
}
