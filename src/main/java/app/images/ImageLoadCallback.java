package app.images;

import android.graphics.Bitmap;

/**
 * Told how loading an image by URL ended.
 */
public interface ImageLoadCallback
{
	void onBitmapLoaded(Bitmap bitmap);

	void onFailure();
}
