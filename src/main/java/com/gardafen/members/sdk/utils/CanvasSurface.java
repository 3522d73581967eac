/*
 * Describes a sizable drawing surface that provides a Canvas and scale-down factor, and reports
 * when its texture is ready.
 */
package com.gardafen.members.sdk.utils;

import android.graphics.Canvas;

public interface CanvasSurface {
    void setSize(int width, int height);

    Canvas getCanvas();

    float getScaleDown();

    void setOnTextureViewReadyListener(TextureReadyListener listener);

    boolean isFinished();

    interface TextureReadyListener {
        void onReady();
    }
}
