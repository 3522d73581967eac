package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads an image from a URL off the main thread and shows it in an ImageView.
 */
object ImageLoader {

    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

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
        executor.execute {
            val bitmap: Bitmap? = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                if (bitmap == null) {
                    callback?.onLoadFailed()
                    return@post
                }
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
        }
    }
}
