/*
 * Plays a launch transition on a GL render surface: a drawable logo on white loses detail and
 * fades to white, then a snapshot of canvas content comes back from low to full detail while
 * fading in. onRenderStart builds the shaders, a framebuffer and the working textures, and hands
 * out a Surface backed by an external OES texture. Callers draw into that Surface through
 * getCanvas and post with setSize, which raises frameAvailable; the next onRenderFrame copies the
 * frame into pinTexture, drops the Surface and sets logoReady, which starts the frame counter in
 * updateAnimation. Each frame then shrinks the current source into scaledownTexture, runs a
 * two-pass ShaderPrograms filter through verticalTexture, and stretches the result over the screen
 * with a white blend. At counter 30 MainActivity is told on its UI thread and the launch views are
 * hidden, the same exit that setup failures and GL errors found by checkGlError take.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.CanvasSurface;
import com.gardafen.members.sdk.utils.ImageUtils;

import app.ui.ShaderPrograms;
import app.ui.TdLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glDeleteFramebuffers;
import static android.opengl.GLES20.glDeleteProgram;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glFramebufferTexture2D;
import static android.opengl.GLES20.glGenFramebuffers;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGenerateMipmap;

@Instrumented
public final class LogoPinView extends RenderTextureView implements CanvasSurface {
    /**
     * Frame counter on a 0..30 scale; starts at 1 and only advances once logoReady is set. 15 is
     * the switch from logo to pin and 30 ends the animation; steps of 4 can overshoot to 33.
     */
    private int animationFrame = 1;
    /**
     * Divisor for the logo's size in the working texture and for the screen region sampled from
     * it; 1 keeps full detail and larger values lower it. Set by updateAnimation.
     */
    private float logoScale = 1f;
    /**
     * Same role as logoScale for the pin half; falls back to 1 as the animation ends.
     */
    private float pinScale = 1f;
    /**
     * animationFrame / 30, written by updateAnimation; onRenderFrame draws the logo while it is
     * below 0.5 and the pin from then on. It is 0 before the first update.
     */
    float progress;
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Blend weight for drawLogoOutput: 1 shows the image, 0 shows plain white.
     */
    private float alphaLogo = 1f;
    /**
     * Blend weight for drawPinOutput, with the same meaning as alphaLogo.
     */
    private float alphaPin = 1f;
    /**
     * Size of the logo texture: the bitmap size times 1.5 passed through choosePowerOfTwoSize,
     * which leaves a white margin around the logo.
     */
    int logoWidth;
    int logoHeight;
    /**
     * Size of pinTexture, scaledownTexture and verticalTexture, chosen in onRenderStart from the
     * surface size; every viewport and texture-coordinate rectangle below is centered within it.
     */
    int texWidth;
    int texHeight;
    /**
     * Raised by setSize when a locked canvas is posted; onRenderFrame copies the frame and clears
     * the flag on every frame.
     */
    boolean frameAvailable;
    /**
     * Keeps readyListener.onReady to a single call, made only once a listener is set.
     */
    boolean readyNotified;
    public TextureReadyListener readyListener;
    /**
     * SurfaceTexture and Surface over oesTexture. Both exist only from onRenderStart until the
     * first posted frame is copied, after which releaseSurface nulls them and getCanvas returns
     * null.
     */
    SurfaceTexture st;
    Surface surface;
    /**
     * Two-pass filter programs; stays null if setLogoTexture fails before creating it, which keeps
     * onRenderFrame from drawing.
     */
    ShaderPrograms shaderPrograms;
    int logoProgram;
    /**
     * Texture unit layout: 0 holds oesTexture, 1 pinTexture, 2 logoTexture, 3 scaledownTexture and
     * 4 verticalTexture. The filter and blend passes read units 3 and 4 by number and rely on the
     * bindings made in onRenderStart, which no code in this class changes later.
     */
    int oesTexture;
    int pinTexture;
    int logoTexture;
    int verticalTexture;
    int scaledownTexture;
    /**
     * Single framebuffer object; each pass re-attaches whichever texture it renders into.
     */
    int framebuffer;
    /**
     * Index into the per-filter arrays of ShaderPrograms; fixed at 0 here and also passed to its
     * constructor.
     */
    int filterIndex = 0;
    /**
     * Canvas from the last getCanvas call, held until setSize posts it.
     */
    private Canvas canvas;
    private int logoResId;
    /**
     * -1 until the first timed update; afterwards the wall-clock time of the previous update.
     */
    long lastFrameTime = -1;

    // Drawing variables
    int positionLoc;
    int externalTexCoordLoc;
    int externalImageLoc;

    /**
     * Two triangles covering the whole viewport in clip space; every draw here uses these six
     * vertices.
     */
    float[] vertexCoords = {
            -1.0f, -1.0f,   // bottom-left
            1.0f, 1.0f,   // top-right
            -1.0f, 1.0f,   // top-left
            -1.0f, -1.0f,   // bottom-left
            1.0f, -1.0f,   // bottom-right
            1.0f, 1.0f    // top-right
    };
    float[] textureCoords = {
            0.0f, 0.0f,   // bottom-left
            1.0f, 1.0f,   // top-right
            0.0f, 1.0f,   // top-left
            0.0f, 0.0f,   // bottom-left
            1.0f, 0.0f,   // bottom-right
            1.0f, 1.0f    // top-right
    };
    /**
     * Same quad with the vertical texture coordinate inverted. It is used only at the first draw
     * from each source (the logo bitmap and the OES copy), so the flip happens once; later passes
     * use unflipped rectangles. GLUtils.texImage2D stores a bitmap's top row at t = 0, so this
     * mapping shows the logo upright.
     */
    float[] flippedTextureCoords = {
            0.0f, 1.0f,   // bottom-left
            1.0f, 0.0f,   // top-right
            0.0f, 0.0f,   // top-left
            0.0f, 1.0f,   // bottom-left
            1.0f, 1.0f,   // bottom-right
            1.0f, 0.0f    // top-right
    };

    /**
     * Direct buffers in native byte order, as GL reads client-side vertex arrays from native
     * memory; 4 bytes per float.
     */
    final FloatBuffer vertexBuffer =
            ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
    final FloatBuffer textureBuffer =
            ByteBuffer.allocateDirect(flippedTextureCoords.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

    /**
     * Scratch texture-coordinate buffer, rewritten with a centered sub-rectangle before each use.
     * The second filter pass reuses whatever the first pass wrote, so both passes read the same
     * region.
     */
    FloatBuffer scaledTextureBuffer =
            ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

    /**
     * Resolves the drawable by name in the app's package; getIdentifier yields 0 when no drawable
     * matches. The fixed buffers are filled once and rewound to 0 so GL reads them from the start.
     */
    public LogoPinView(Context context, String resourceName) {
        super(context);

        logoResId = getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        vertexBuffer.put(vertexCoords);
        ((Buffer) vertexBuffer).position(0);
        textureBuffer.put(flippedTextureCoords);
        ((Buffer) textureBuffer).position(0);
    }

    /**
     * Fixed factor of 1 reported through CanvasSurface.
     */
    @Override
    public float getScaleDown() {
        return 1f;
    }

    /**
     * Consumes every touch, so views beneath do not receive it while this view is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Recomputes all animation values from the current counter and only then advances it, so each
     * frame draws the values computed at the end of the previous frame. The logo runs on the first
     * half: logoProgress goes 0 to 1 over frames 0..15 and holds at 1. The pin runs on the second
     * half: pinProgress = 2 × progress − 1 goes from −1 to 1 and is only read from frame 15 on.
     */
    private void updateAnimation() {
        progress = (float) animationFrame / 30f;
        float pinProgress = (progress * 2) - 1f;
        float logoProgress = progress * 2;
        logoProgress = logoProgress > 1f ? 1f : logoProgress;
        // Negative during the logo half, where it is unused; reaches 1 at frame 30.
        alphaPin = pinProgress;
        alphaLogo = 1f - logoProgress;
        // Example with density 3 at frame 6: progress 0.2, logoProgress 0.4,
        // AccelerateInterpolator's default curve t² gives 0.16, so logoScale = 0.16 × 22 × 3 + 1 =
        // 11.56 and alphaLogo = 0.6. At frame 15 logoScale reaches 1 + 22 × density.
        logoScale = accelerateInterpolator.getInterpolation(logoProgress) * 22f * density + 1f;
        // pinScale falls from 1 + 25 × density at pinProgress 0 to 1 at pinProgress 1, and
        // DecelerateInterpolator's default curve 1 − (1 − t)² puts most of the drop early. Example
        // with density 3 at frame 21: pinProgress 0.4, curve 0.64, pinScale = 1 + 75 − 48 = 28.
        pinScale = 1f + (density * 25f) - (decelerateInterpolator.getInterpolation(pinProgress) * (density * 25f));
        // Past 30 the counter stops moving, so this finishing call is requested again on each
        // frame until rendering stops. An overshoot such as 29 + 4 = 33 gives progress 1.1 for the
        // frame drawn after it.
        if (animationFrame >= 30) {
            final MainActivity context = ((MainActivity) getContext());
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.onLaunchAnimationFinished();
                    context.launchAnimationView.setVisibility(View.GONE);
                    context.launchBackgroundView.setVisibility(View.GONE);
                }
            });

        } else if (logoReady) {
            // The first timed call only records the time. After that, a gap over 25 ms advances
            // four frames instead of one, so slow devices finish in fewer drawn frames. Example:
            // at 40 ms per frame the counter runs 1, 5, 9 … 29, 33.
            if (lastFrameTime == -1) {
                lastFrameTime = System.currentTimeMillis();
            } else {
                long current = System.currentTimeMillis();
                long diff = current - lastFrameTime;
                lastFrameTime = current;
                if (diff > 25) {
                    animationFrame += 4;
                } else {
                    animationFrame++;
                }
            }
        }
    }

    /**
     * Builds the logo texture and the programs that depend on the surface size. It must run after
     * onRenderStart has compiled vertexShader and set texWidth and texHeight. Any exception is
     * logged and ends the launch animation through hideLogoViews; if it comes before
     * ShaderPrograms is created, that field stays null.
     */
    private void setLogoTexture(int maxTextureSize) {
        int[] varName = new int[1];

        try {
            Bitmap tempTexture = BitmapFactoryInstrumentation.decodeResource(getResources(), logoResId);
            // add spacing
            logoWidth = ImageUtils.choosePowerOfTwoSize(tempTexture.getWidth() * 1.5f, maxTextureSize);
            logoHeight = ImageUtils.choosePowerOfTwoSize(tempTexture.getHeight() * 1.5f, maxTextureSize);

            Bitmap texture = Bitmap.createBitmap(logoWidth, logoHeight, Bitmap.Config.ARGB_8888);
            // White fill, so the margin matches the white clear color used by every pass.
            texture.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(texture);
            canvas.drawBitmap(tempTexture, (logoWidth - tempTexture.getWidth()) / 2f, (logoHeight - tempTexture.getHeight()) / 2f, null);

            // generate a texture names
            glGenTextures(1, varName, 0);
            logoTexture = varName[0];

            // set textures
            glActiveTexture(GLES20.GL_TEXTURE2);
            // Unit 2 belongs to the logo; drawLogo binds it there again before each draw.
            glBindTexture(GL_TEXTURE_2D, logoTexture);

            // Trilinear minification needs the mipmaps generated below, since the logo is shrunk
            // by up to 1 + 22 × density.
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, texture, 0);
            checkGlError("setup textureLogoSource");

            // The pixels are already in GL after texImage2D, so both bitmaps can be recycled
            // before the mipmaps are built.
            tempTexture.recycle();
            texture.recycle();

            // Acts on the texture still bound to unit 2, which is logoTexture.
            glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            checkGlError("GenerateMipmap textureLogoSource");

            // Plain 2D sampler with alpha forced to 1; logoProgram serves both the logo draw and
            // the pin draw in drawPinToOutBuffer.
            String fragmentSrc =
                    "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D u_Image;\n" +
                            "varying vec2 v_UV;\n" +
                            "void main()\n" +
                            "{\n" +
                            "    vec4 c = texture2D(u_Image, v_UV);\n" +
                            "    gl_FragColor = vec4(c.rgb, 1.0);\n" +
                            "}";

            int fragmentShader = ImageUtils.compileFragmentShader(fragmentSrc);
            logoProgram = ImageUtils.createProgram(vertexShader, fragmentShader);

            // These three locations are used with logoProgram in both drawLogo and
            // drawPinToOutBuffer.
            externalImageLoc = GLES20.glGetUniformLocation(logoProgram, "u_Image");
            positionLoc = GLES20.glGetAttribLocation(logoProgram, "a_Position");
            externalTexCoordLoc = GLES20.glGetAttribLocation(logoProgram, "a_TextureCoordinates");

            // Built with the texture size and the filter index, so texWidth and texHeight must
            // already be set.
            shaderPrograms = new ShaderPrograms(vertexShader, texWidth, texHeight, filterIndex);

        } catch (Exception e) {
            TdLog.logError(this, "error while setting up logo texture: " + e);
            hideLogoViews();
        }
    }

    private boolean logoReady;

    /**
     * Locks the whole Surface for drawing and keeps the canvas for setSize to post. Returns null
     * when there is no Surface, which is the case after the first frame has been copied; a failed
     * lock is logged, hides the launch views and also returns null.
     */
    @Override
    public Canvas getCanvas() {
        canvas = null;
        try {
            if (surface != null) {
                canvas = surface.lockCanvas(null);
            }
        } catch (Exception e) {
            TdLog.logError(this, "error while rendering view to gl: " + e);
            hideLogoViews();
        }
        return canvas;
    }

    /**
     * Width and height are ignored: this call posts the canvas locked by getCanvas and raises
     * frameAvailable, so the next onRenderFrame copies it. With no pending canvas it only clears
     * the field.
     */
    @Override
    public void setSize(int width, int height) {
        if (canvas != null) {
            this.surface.unlockCanvasAndPost(canvas);
            frameAvailable = true;
        }
        canvas = null;
    }

    /**
     * The listener's onReady fires once, from the next onRenderFrame.
     */
    @Override
    public void setOnTextureViewReadyListener(TextureReadyListener textureReadyListener) {
        this.readyListener = textureReadyListener;
    }

    /**
     * Frees the GL objects created in onRenderStart and setLogoTexture. oesTexture is absent
     * because drawPinSourceTexture deletes it after the copy. GL ignores name 0 for objects that
     * were never created.
     */
    @Override
    protected void onRenderStop() {
        releaseSurface();
        glDeleteProgram(logoProgram);
        glDeleteProgram(copyProgram);
        glDeleteProgram(blendProgram);
        if (shaderPrograms != null) {
            glDeleteProgram(shaderPrograms.firstPassPrograms[filterIndex]);
            glDeleteProgram(shaderPrograms.secondPassPrograms[filterIndex]);
        }
        glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        glDeleteTextures(4, new int[]{pinTexture, scaledownTexture, verticalTexture, logoTexture}, 0);
    }

    /**
     * Order within a frame matters: the screen is cleared, a posted canvas frame is latched and
     * copied before anything reads pinTexture, one animation phase is drawn, and only then are the
     * values for the next frame computed.
     */
    @Override
    void onRenderFrame() {
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (!readyNotified && readyListener != null) {
            readyListener.onReady();
            readyNotified = true;
        }

        // updateTexImage latches the newest posted buffer into oesTexture; an exception there is
        // ignored and the copy still runs.
        if (frameAvailable) {
            try {
                synchronized (textureLock) {
                    st.updateTexImage();
                }
            } catch (Exception ex) {
            }
            drawPinSourceTexture();
        }
        // Cleared on every frame, so a frame is copied only once per post.
        frameAvailable = false;

        // Nothing is drawn over the cleared screen until the snapshot exists and setLogoTexture
        // has built shaderPrograms. animationFrame > 0 holds throughout, since it starts at 1 and
        // only grows.
        if (logoReady && animationFrame > 0 && shaderPrograms != null) {
            // Below 0.5 means frames before 15, the logo half.
            if (progress < 0.5f) {
                drawLogo();
                drawLogoOutput();
            } else {
                drawPinToOutBuffer();
                drawPinOutput();
            }
        }

        updateAnimation();
    }

    /**
     * Renders the logo into scaledownTexture at 1/logoScale of its texture size, centered, then
     * filters that region twice: scaledownTexture into verticalTexture with the first-pass
     * program, and back with the second-pass program. The result stays in the centered rectangle
     * of scaledownTexture, where drawLogoOutput samples it through unit 3.
     */
    private void drawLogo() {
        GLES20.glUseProgram(logoProgram);

        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(externalTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(externalTexCoordLoc);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, logoTexture);
        GLES20.glUniform1i(externalImageLoc, 2);

        // Example: logoWidth 512 and logoScale 1.3 give 393.8, rounded to 394. With texWidth 2048
        // the viewport starts at x = (2048 − 394) / 2 = 827.
        int calculatedWidth = Math.round(logoWidth / logoScale);
        int calculatedHeight = Math.round(logoHeight / logoScale);
        // Odd sizes gain a pixel. An even size keeps the halving below exact whenever the texture
        // size is even, so the viewport lines up with the centered texture-coordinate rectangle
        // the passes use.
        calculatedWidth = (calculatedWidth & 1) != 0 ? calculatedWidth + 1 : calculatedWidth;
        calculatedHeight = (calculatedHeight & 1) != 0 ? calculatedHeight + 1 : calculatedHeight;
        int offsetX = (texWidth - calculatedWidth) / 2;
        int offsetY = (texHeight - calculatedHeight) / 2;
        GLES20.glViewport(offsetX, offsetY, calculatedWidth, calculatedHeight);

        // glClear ignores the viewport, so the whole of scaledownTexture turns white around the
        // logo.
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, scaledownTexture, 0);

        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        checkGlError("drawLogoToOutBuffer: scaledown");

        // First pass: scaledown texture (unit 3) as the input, verticalTexture as the output
        GLES20.glUseProgram(shaderPrograms.firstPassPrograms[filterIndex]);
        GLES20.glUniform1i(shaderPrograms.firstPassImageLocs[filterIndex], 3);

        GLES20.glVertexAttribPointer(shaderPrograms.firstPassPositionLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.firstPassPositionLocs[filterIndex]);

        // Texture-space rectangle matching the viewport just drawn. Example: 394 / 2048 ≈ 0.1924,
        // so left ≈ 0.4038 and right ≈ 0.5962, the same pixels 827..1221 that the draw filled.
        float ratioWidth = (float) calculatedWidth / (float) texWidth;
        float ratioHeight = (float) calculatedHeight / (float) texHeight;
        float left = (1.0f - ratioWidth) / 2.0f;
        float right = 1.0f - left;
        float bottom = (1.0f - ratioHeight) / 2.0f;
        float top = 1.0f - bottom;
        float[] tempTextureBuf = new float[]{
                left, bottom,   // bottom-left
                right, top,   // top-right
                left, top,   // top-left
                left, bottom,   // bottom-left
                right, bottom,   // bottom-right
                right, top    // top-right
        };
        ((Buffer) scaledTextureBuffer).clear();
        scaledTextureBuffer.put(tempTextureBuf);
        ((Buffer) scaledTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(shaderPrograms.firstPassTexCoordLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.firstPassTexCoordLocs[filterIndex]);

        // Bind verticalTexture as the output
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, verticalTexture, 0);

        // Same rectangle in the new target, so each pass writes where the next one reads.
        GLES20.glViewport(offsetX, offsetY, calculatedWidth, calculatedHeight);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        checkGlError("drawLogoToOutBuffer: vertical");

        // Second pass: verticalTexture (unit 4) as the input, scaledown texture as the output
        GLES20.glUseProgram(shaderPrograms.secondPassPrograms[filterIndex]);
        GLES20.glUniform1i(shaderPrograms.secondPassImageLocs[filterIndex], 4);

        GLES20.glVertexAttribPointer(shaderPrograms.secondPassPositionLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.secondPassPositionLocs[filterIndex]);

        GLES20.glVertexAttribPointer(shaderPrograms.secondPassTexCoordLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.secondPassTexCoordLocs[filterIndex]);

        // Writing back into scaledownTexture leaves both phases' results in the texture that the
        // output draws read on unit 3.
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, scaledownTexture, 0);
        GLES20.glViewport(offsetX, offsetY, calculatedWidth, calculatedHeight);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        checkGlError("drawLogoToOutBuffer: horizontal");
    }

    /**
     * Stretches the centered region of scaledownTexture over the screen with the blend program.
     * The region is surfaceWidth / logoScale texture pixels wide, so each texture pixel covers
     * about logoScale screen pixels. Since drawLogo shrank the logo by the same factor, the logo
     * texture keeps roughly its own pixel size on screen while its detail drops.
     */
    private void drawLogoOutput() {
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(blendProgram);

        // Rounded up to even like the other sizes; an odd surface gets a viewport one pixel wider
        // or taller than itself.
        int calculatedSurfWidth = surfaceWidth;
        int calculatedSurfHeight = surfaceHeight;

        calculatedSurfWidth = (calculatedSurfWidth & 1) != 0 ? calculatedSurfWidth + 1 : calculatedSurfWidth;
        calculatedSurfHeight = (calculatedSurfHeight & 1) != 0 ? calculatedSurfHeight + 1 : calculatedSurfHeight;

        int calculatedWidth = Math.round(surfaceWidth / logoScale);
        int calculatedHeight = Math.round(surfaceHeight / logoScale);
        calculatedHeight = (calculatedHeight & 1) != 0 ? calculatedHeight + 1 : calculatedHeight;
        calculatedWidth = (calculatedWidth & 1) != 0 ? calculatedWidth + 1 : calculatedWidth;

        float ratioWidth = (float) calculatedWidth / (float) texWidth;
        float ratioHeight = (float) calculatedHeight / (float) texHeight;
        float left = (1.0f - ratioWidth) / 2.0f;
        float right = 1.0f - left;
        float bottom = (1.0f - ratioHeight) / 2.0f;
        float top = 1.0f - bottom;
        float[] tempTextureBuf = new float[]{
                left, bottom,   // bottom-left
                right, top,   // top-right
                left, top,   // top-left
                left, bottom,   // bottom-left
                right, bottom,   // bottom-right
                right, top    // top-right
        };
        ((Buffer) scaledTextureBuffer).clear();
        scaledTextureBuffer.put(tempTextureBuf);
        ((Buffer) scaledTextureBuffer).position(0);

        GLES20.glVertexAttribPointer(blendTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(blendTexCoordLoc);
        GLES20.glViewport(0, 0, calculatedSurfWidth, calculatedSurfHeight);
        GLES20.glUniform1i(blendImageLoc, 3);
        // The blend shader mixes white and the image by this weight; alphaLogo 0.6 gives 40%
        // white.
        GLES20.glUniform1f(blendAlphaLoc, alphaLogo);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Copies the frame posted through the Surface from oesTexture into pinTexture, centered at
     * surface size, then releases the Surface and oesTexture and builds pinTexture's mipmaps.
     * Setting logoReady here starts the counter; with the Surface gone, no later canvas frame
     * reaches pinTexture.
     */
    private void drawPinSourceTexture() {
        // source texture input
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);

        // target texture output, bind to framebuffer
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pinTexture);

        GLES20.glUseProgram(copyProgram);

        GLES20.glVertexAttribPointer(copyPositionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(copyPositionLoc);
        GLES20.glVertexAttribPointer(copyTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(copyTexCoordLoc);

        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Example: a 1080×1920 surface in a 2048×2048 texture lands at (484, 64).
        // drawPinToOutBuffer later samples exactly this rectangle.
        GLES20.glViewport(Math.round((float) (texWidth - surfaceWidth) / 2f),
                Math.round((float) (texHeight - surfaceHeight) / 2f), surfaceWidth, surfaceHeight);

        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, pinTexture, 0);

        GLES20.glUniform1i(copyImageLoc, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        checkGlError("drawPinSourceTexture draw");

        // The Surface and its OES texture are no longer needed once the copy is in pinTexture.
        releaseSurface();
        int[] arr = new int[1];
        arr[0] = oesTexture;
        glDeleteTextures(1, arr, 0);
        checkGlError("drawPinSourceTexture delete ext");

        // enable mipmap for later draw
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // pinTexture uses trilinear minification and is shrunk by up to 1 + 25 × density, so its
        // mipmaps are built after the copy.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pinTexture);
        glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        checkGlError("drawPinSourceTexture GenerateMipmap");

        logoReady = true;
    }

    /**
     * Same shrink-and-filter sequence as drawLogo, but the source is the centered snapshot
     * rectangle of pinTexture on unit 1 and the shrink factor is pinScale.
     */
    private void drawPinToOutBuffer() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pinTexture);
        GLES20.glUseProgram(logoProgram);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);

        int calculatedSurfWidth = surfaceWidth;
        int calculatedSurfHeight = surfaceHeight;

        calculatedSurfWidth = (calculatedSurfWidth & 1) != 0 ? calculatedSurfWidth + 1 : calculatedSurfWidth;
        calculatedSurfHeight = (calculatedSurfHeight & 1) != 0 ? calculatedSurfHeight + 1 : calculatedSurfHeight;
        // Selects the rectangle that drawPinSourceTexture filled, with unflipped coordinates
        // because the copy was drawn with the flipped ones.
        float ratioWidth = (float) calculatedSurfWidth / (float) texWidth;
        float ratioHeight = (float) calculatedSurfHeight / (float) texHeight;
        float left = (1.0f - ratioWidth) / 2.0f;
        float right = 1.0f - left;
        float bottom = (1.0f - ratioHeight) / 2.0f;
        float top = 1.0f - bottom;

        float[] tempTextureBuf = new float[]{
                left, bottom,   // bottom-left
                right, top,   // top-right
                left, top,   // top-left
                left, bottom,   // bottom-left
                right, bottom,   // bottom-right
                right, top    // top-right
        };
        ((Buffer) scaledTextureBuffer).clear();
        scaledTextureBuffer.put(tempTextureBuf);
        ((Buffer) scaledTextureBuffer).position(0);

        GLES20.glVertexAttribPointer(externalTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(externalTexCoordLoc);
        GLES20.glUniform1i(externalImageLoc, 1);

        // Example: surfaceWidth 1080 and pinScale 28 give 38.57, rounded to 39 and then to the
        // even 40.
        int calculatedWidth = Math.round(surfaceWidth / pinScale);
        int calculatedHeight = Math.round(surfaceHeight / pinScale);
        calculatedWidth = (calculatedWidth & 1) != 0 ? calculatedWidth + 1 : calculatedWidth;
        calculatedHeight = (calculatedHeight & 1) != 0 ? calculatedHeight + 1 : calculatedHeight;

        int offsetX = (texWidth - calculatedWidth) / 2;
        int offsetY = (texHeight - calculatedHeight) / 2;
        GLES20.glViewport(offsetX, offsetY, calculatedWidth, calculatedHeight);

        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, scaledownTexture, 0);

        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        checkGlError("drawPinToOutBuffer: scaledown");

        // First pass: scaledown texture (unit 3) as the input, verticalTexture as the output
        GLES20.glUseProgram(shaderPrograms.firstPassPrograms[filterIndex]);
        GLES20.glUniform1i(shaderPrograms.firstPassImageLocs[filterIndex], 3);

        GLES20.glVertexAttribPointer(shaderPrograms.firstPassPositionLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.firstPassPositionLocs[filterIndex]);

        // Recomputed for the shrunken size, so the filter passes read only the drawn region.
        ratioWidth = (float) calculatedWidth / (float) texWidth;
        ratioHeight = (float) calculatedHeight / (float) texHeight;
        left = (1.0f - ratioWidth) / 2.0f;
        right = 1.0f - left;
        bottom = (1.0f - ratioHeight) / 2.0f;
        top = 1.0f - bottom;
        tempTextureBuf = new float[]{
                left, bottom,   // bottom-left
                right, top,   // top-right
                left, top,   // top-left
                left, bottom,   // bottom-left
                right, bottom,   // bottom-right
                right, top    // top-right
        };
        ((Buffer) scaledTextureBuffer).clear();
        scaledTextureBuffer.put(tempTextureBuf);
        ((Buffer) scaledTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(shaderPrograms.firstPassTexCoordLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.firstPassTexCoordLocs[filterIndex]);

        // Bind verticalTexture as the output
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, verticalTexture, 0);

        GLES20.glViewport(offsetX, offsetY, calculatedWidth, calculatedHeight);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        checkGlError("drawPinToOutBuffer: vertical");

        // Second pass: verticalTexture (unit 4) as the input, scaledown texture as the output
        GLES20.glUseProgram(shaderPrograms.secondPassPrograms[filterIndex]);
        GLES20.glUniform1i(shaderPrograms.secondPassImageLocs[filterIndex], 4);

        GLES20.glVertexAttribPointer(shaderPrograms.secondPassPositionLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.secondPassPositionLocs[filterIndex]);

        GLES20.glVertexAttribPointer(shaderPrograms.secondPassTexCoordLocs[filterIndex], 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(shaderPrograms.secondPassTexCoordLocs[filterIndex]);

        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, scaledownTexture, 0);
        GLES20.glViewport(offsetX, offsetY, calculatedWidth, calculatedHeight);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        checkGlError("drawPinToOutBuffer: horizontal");
    }

    /**
     * Pin-half counterpart of drawLogoOutput. It samples a center of scaledownTexture surfaceWidth
     * / pinScale pixels wide, so as pinScale falls to 1 the full-detail snapshot fills the screen
     * again. It fades in by alphaPin.
     */
    private void drawPinOutput() {
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(blendProgram);

        int calculatedSurfWidth = surfaceWidth;
        int calculatedSurfHeight = surfaceHeight;

        calculatedSurfWidth = (calculatedSurfWidth & 1) != 0 ? calculatedSurfWidth + 1 : calculatedSurfWidth;
        calculatedSurfHeight = (calculatedSurfHeight & 1) != 0 ? calculatedSurfHeight + 1 : calculatedSurfHeight;
        int calculatedWidth = Math.round(surfaceWidth / pinScale);
        int calculatedHeight = Math.round(surfaceHeight / pinScale);

        calculatedWidth = (calculatedWidth & 1) != 0 ? calculatedWidth + 1 : calculatedWidth;
        calculatedHeight = (calculatedHeight & 1) != 0 ? calculatedHeight + 1 : calculatedHeight;

        float ratioWidth = (float) calculatedWidth / (float) texWidth;
        float ratioHeight = (float) calculatedHeight / (float) texHeight;
        float left = (1.0f - ratioWidth) / 2.0f;
        float right = 1.0f - left;
        float bottom = (1.0f - ratioHeight) / 2.0f;
        float top = 1.0f - bottom;
        float[] tempTextureBuf = new float[]{
                left, bottom,   // bottom-left
                right, top,   // top-right
                left, top,   // top-left
                left, bottom,   // bottom-left
                right, bottom,   // bottom-right
                right, top    // top-right
        };
        ((Buffer) scaledTextureBuffer).clear();
        scaledTextureBuffer.put(tempTextureBuf);
        ((Buffer) scaledTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(blendTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, scaledTextureBuffer);
        GLES20.glEnableVertexAttribArray(blendTexCoordLoc);
        GLES20.glViewport(0, 0, calculatedSurfWidth, calculatedSurfHeight);
        GLES20.glUniform1i(blendImageLoc, 3);
        GLES20.glUniform1f(blendAlphaLoc, alphaPin);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Shared exit for success and failure. It runs on MainActivity's UI thread, reports the launch
     * animation finished and hides both launch views; the cast requires the view's context to be a
     * MainActivity.
     */
    private void hideLogoViews() {
        final MainActivity context = ((MainActivity) getContext());
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.onLaunchAnimationFinished();
                context.launchAnimationView.setVisibility(View.GONE);
                context.launchBackgroundView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Drains GL's error queue, logging each error with the step label and calling hideLogoViews
     * once per error. The caller is not stopped and keeps issuing GL calls.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            final String message = op + " error : " + GLUtils.getEGLErrorString(error);
            TdLog.logError(MenuBackgroundView.class, message);
            hideLogoViews();
        }
    }

    /**
     * Creates the GL resources in a fixed order: framebuffer, shared vertex shader, copy and blend
     * programs, the OES-backed Surface, the surface-sized working textures, and last the logo
     * resources, which need vertexShader, texWidth and texHeight from the earlier steps.
     */
    @Override
    protected void onRenderStart() {
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        int[] varName = new int[1];
        // Set up the framebuffer
        glGenFramebuffers(1, varName, 0);
        framebuffer = varName[0];

        // Pass-through shader shared by every program here; positions come straight from the
        // clip-space quad.
        String VERTEX_SHADER =
                "attribute vec4 a_Position;\n" +
                        "attribute vec2 a_TextureCoordinates;\n" +
                        "varying vec2 v_UV;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    v_UV = a_TextureCoordinates;\n" +
                        "    gl_Position = a_Position;\n" +
                        "}";

        // Samples the external OES texture that the Surface feeds, which needs the
        // GL_OES_EGL_image_external extension.
        String EXTERNAL_FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "\n" +
                        "precision highp float;\n" +
                        "\n" +
                        "uniform samplerExternalOES u_Image;\n" +
                        "varying vec2 v_UV;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 c = texture2D(u_Image, v_UV);\n" +
                        "    gl_FragColor = vec4(c.rgb, 1.0);\n" +
                        "}";

        // u_alpha 0 gives white and 1 gives the texture color; drawLogoOutput and drawPinOutput
        // set it.
        String BLEND_FRAGMENT_SHADER =
                "precision highp float;\n" +
                        "\n" +
                        "uniform sampler2D u_Image;\n" +
                        "varying vec2 v_UV;\n" +
                        "uniform float u_alpha;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 c = texture2D(u_Image, v_UV);\n" +
                        "    vec4 color = vec4(c.rgb, 1.0);\n" +
                        "    gl_FragColor = mix(vec4(1.0, 1.0, 1.0, 1.0), color, u_alpha);\n" +
                        "}";

        vertexShader = ImageUtils.compileVertexShader(VERTEX_SHADER);
        int fragmentShader = ImageUtils.compileFragmentShader(EXTERNAL_FRAGMENT_SHADER);
        int blendFragmentShader = ImageUtils.compileFragmentShader(BLEND_FRAGMENT_SHADER);

        copyProgram = ImageUtils.createProgram(vertexShader, fragmentShader);
        blendProgram = ImageUtils.createProgram(vertexShader, blendFragmentShader);

        GLES20.glGetAttribLocation(blendProgram, "a_Position");
        blendTexCoordLoc = GLES20.glGetAttribLocation(blendProgram, "a_TextureCoordinates");
        blendImageLoc = GLES20.glGetUniformLocation(blendProgram, "u_Image");
        blendAlphaLoc = GLES20.glGetUniformLocation(blendProgram, "u_alpha");

        copyPositionLoc = GLES20.glGetAttribLocation(copyProgram, "a_Position");
        copyTexCoordLoc = GLES20.glGetAttribLocation(copyProgram, "a_TextureCoordinates");
        copyImageLoc = GLES20.glGetUniformLocation(copyProgram, "u_Image");

        // Drops any Surface left from an earlier start before a new one is created.
        releaseSurface();
        // the Surface handed out for drawing is backed by an external OES texture
        oesTexture = ImageUtils.createTexture(GL_TEXTURE0);
        // Without a valid texture id there is no Surface, so getCanvas returns null and logoReady
        // is never set.
        if (oesTexture > 0) {
            st = new SurfaceTexture(oesTexture);
            // The buffer size matches the surface, so the canvas covers the pixels the copy
            // viewport expects.
            st.setDefaultBufferSize(surfaceWidth, surfaceHeight);
            surface = new Surface(st);
        }
        int maxTextureSize = ImageUtils.getMaxTextureSize();
        // Chosen by ImageUtils from the surface size and the device's maximum texture size.
        texWidth = ImageUtils.choosePowerOfTwoSize(surfaceWidth, maxTextureSize);
        texHeight = ImageUtils.choosePowerOfTwoSize(surfaceHeight, maxTextureSize);

        // generate a texture names
        varName = new int[3];
        glGenTextures(3, varName, 0);
        pinTexture = varName[0];
        scaledownTexture = varName[1];
        verticalTexture = varName[2];

        // set textures
        glActiveTexture(GLES20.GL_TEXTURE1);
        // pinTexture gets mipmap minification and is filled later by drawPinSourceTexture; the
        // null data pointer only allocates storage.
        glBindTexture(GL_TEXTURE_2D, pinTexture);

        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGB, texWidth, texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("setup texturePinSource");

        // textureIdScaledownAndHorizontal
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // scaledownTexture and verticalTexture stay on units 3 and 4 for the whole run, since the
        // passes address them by those numbers. They have no mipmaps, so plain linear filtering is
        // used.
        glBindTexture(GL_TEXTURE_2D, scaledownTexture);

        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGB, texWidth, texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("setup textureIdScaledownAndHorizontal");

        // textureIdVertical
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        glBindTexture(GL_TEXTURE_2D, verticalTexture);

        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLES10.glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGB, texWidth, texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("setup textureIdVertical");

        setLogoTexture(maxTextureSize);
    }

    /**
     * Releases the Surface before its SurfaceTexture and nulls both; once both are null, further
     * calls do nothing.
     */
    void releaseSurface() {
        if (surface != null) {
            surface.release();
        }
        if (st != null) {
            st.release();
        }
        surface = null;
        st = null;
    }

    /**
     * Locations in blendProgram; both output draws point blendImageLoc at unit 3.
     */
    int blendProgram;
    int blendTexCoordLoc;
    int blendImageLoc;
    int blendAlphaLoc;

    /**
     * copyProgram samples the OES texture and is used only by drawPinSourceTexture.
     */
    int copyProgram;
    int copyPositionLoc;
    int copyTexCoordLoc;
    int copyImageLoc;

    /**
     * Compiled once in onRenderStart and shared by copyProgram, blendProgram, logoProgram and
     * ShaderPrograms.
     */
    int vertexShader;

    /**
     * updateTexImage runs while this lock is held.
     */
    private final Object textureLock = new Object();
}
