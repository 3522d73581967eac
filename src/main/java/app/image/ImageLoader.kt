package app.image

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.images.ImageLoadCallback
import com.gardafen.members.sdk.MainActivity

/**
 * Shows an image from a URL in an ImageView; the main activity loads it off the main thread.
 */
object ImageLoader {

    /**
     * centerCrop fills the view and cuts the overflow; circular clips the image to a circle, as
     * for avatars. On failure the view is left as it was and callback is told.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        callback: ImageCallback?,
        centerCrop: Boolean,
        circular: Boolean = false
    ) {
        MainActivity.instance.loadImage(url, null, object : ImageLoadCallback {
            override fun onBitmapLoaded(bitmap: Bitmap) {
                if (centerCrop) {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                if (circular) {
                    val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                    drawable.isCircular = true
                    imageView.setImageDrawable(drawable)
                } else {
                    imageView.setImageBitmap(bitmap)
                }
            }

            override fun onFailure() {
                callback?.onLoadFailed()
            }
        }, true)
    }
}
