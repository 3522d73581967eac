package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that, once its CanvasSurface reports ready, repeats its own drawing onto the
 * surface's canvas scaled to that canvas's height. attachTextureView must be called first; each
 * ready signal allows one mirrored frame.
 */
public final class ContentRelativeLayout extends RelativeLayout {
    private Activity activity;
    private CanvasSurface textureView;

    public boolean textureReady;

    public ContentRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // A ViewGroup skips draw by default; this makes the overridden draw run.
        setWillNotDraw(false);
    }

    public void attachTextureView(CanvasSurface textureView, Activity activity) {
        this.textureView = textureView;
        this.activity = activity;

        textureView.setOnTextureViewReadyListener(new CanvasSurface.TextureReadyListener() {
            @Override
            public void onReady() {
                // No handler means the view is detached, so the ready signal is dropped.
                if (getHandler() == null) {
                    return;
                }

                // The flag is set and a redraw requested on the UI thread, where draw runs.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        textureReady = true;
                        invalidate();
                    }
                });
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (activity == null) {
            return;
        }

        if (!textureReady || textureView == null || textureView.isFinished()) {
            return;
        }

        // A null canvas clears the flag, so nothing is mirrored until the next ready signal.
        Canvas lockCanvas = textureView.getCanvas();

        if (lockCanvas == null) {
            textureReady = false;
            return;
        }

        // mirror this layout onto the texture canvas, scaled to its size
        float scale = (((float) lockCanvas.getHeight()) / ((float) canvas.getHeight())) / textureView.getScaleDown();

        // Example: texture canvas height 500, view height 1000 and scale-down 1 give 0.5, so a
        // 720x1000 view is drawn at 360x500.
        if (scale != 1) {
            lockCanvas.scale(scale, scale);
        }

        // -1 is opaque white, filled before the layout is drawn.
        lockCanvas.drawColor(-1);
        super.draw(lockCanvas);

        textureView.setSize((int) Math.ceil((double) (((float) canvas.getWidth()) * scale)), (int) Math.ceil((double) (((float) canvas.getHeight()) * scale)));

        // Cleared so each ready signal produces one mirrored frame.
        textureReady = false;
    }
}
