/*
 * Produces a blurred picture of a source view and shows it both in a companion ImageView and on
 * this view's own texture surface. Setting the source, the companion or a new blur level redraws,
 * and so do the surface callbacks. createBlurredBitmap does the drawing and render posts the
 * result. lockCanvas keeps the canvas it gets so that the no-argument unlockCanvasAndPost can post
 * it, so each lock must be followed by that unlock.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a blurred copy of a source view. The blur is made by shrinking the source picture by the
 * blur level and drawing it back at full size with filtering; a companion ImageView gets the same
 * blurred picture. Other views can also draw into it directly with lockCanvas/unlockCanvasAndPost.
 */
public class BlurTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final int MAX_BLUR_LEVEL = 8;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View source;
    private ImageView companionImageView;
    private int blurLevel;
    private Canvas lockedCanvas;

    public BlurTextureView(Context context) {
        super(context);
        // Not opaque, so whatever lies behind shows through the areas render clears to
        // transparent.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public void setSource(View source) {
        this.source = source;
        render();
    }

    public void setCompanionImageView(ImageView companionImageView) {
        this.companionImageView = companionImageView;
        render();
    }

    public int getMaxBlurLevel() {
        return MAX_BLUR_LEVEL;
    }

    public void setBlurLevel(int level) {
        // Keeps the level in the range 0 to 8: for example, 12 becomes 8 and -3 becomes 0. A level
        // equal to the current one skips the redraw.
        int clamped = Math.max(0, Math.min(MAX_BLUR_LEVEL, level));
        if (clamped == blurLevel)
            return;
        blurLevel = clamped;
        render();
    }

    public boolean isReleased() {
        return !isAvailable();
    }

    public Canvas lockCanvas() {
        // Stays null while the surface is unavailable, so callers must check the result.
        lockedCanvas = super.lockCanvas();
        return lockedCanvas;
    }

    public void unlockCanvasAndPost() {
        if (lockedCanvas != null) {
            unlockCanvasAndPost(lockedCanvas);
            lockedCanvas = null;
        }
    }

    private void render() {
        Bitmap blurred = createBlurredBitmap();
        if (blurred == null)
            return;

        // The companion is updated before the release check, so it still gets the picture when the
        // surface is gone.
        if (companionImageView != null)
            companionImageView.setImageBitmap(blurred);

        if (isReleased())
            return;
        Canvas canvas = lockCanvas();
        if (canvas == null)
            return;
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(blurred, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        unlockCanvasAndPost();
    }

    private Bitmap createBlurredBitmap() {
        // A source that is missing or has not been laid out gives null, and render then draws
        // nothing at all.
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0)
            return null;

        Bitmap full = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(full));
        if (blurLevel == 0)
            return full;

        // Each level halves the picture once more; scaling back up smooths it into a blur.
        int factor = 1 << blurLevel;
        // For example, a 1080-wide source at level 3 has factor 8 and becomes 135 wide. A 5-wide
        // source at level 8 gives 0, which is raised to 1.
        int width = Math.max(1, full.getWidth() / factor);
        int height = Math.max(1, full.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(full, width, height, true);
        full.recycle();
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Renders made before the surface existed reached only the companion, so the picture is
        // drawn again here.
        render();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        render();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
