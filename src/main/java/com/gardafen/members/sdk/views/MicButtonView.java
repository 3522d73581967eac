package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.base.ChatPromptScreen;
import app.res.DrawableIds;
import app.screens.ChatTtsScreen;
import app.ui.ColorHelper;
import app.ui2.TextFormatKt;
import accessibility.ViewAccessibilityDelegate;

/**
 * Round button drawn by hand that toggles between mic and keyboard input.
 */
@Instrumented
public class MicButtonView extends View
{
    private Paint circlePaint = new Paint(); // circle background
    private Matrix matrix = new Matrix();
    private Paint bitmapPaint = new Paint(); // mic image painter
    private Bitmap micOffBitmap;
    private Bitmap micOnBitmap;
    private int currentColor = 0xFF969696;
    private ChatPromptScreen callback;
    private boolean micMode = true; // stands for MIC mode or KEYBOARD mode
    private boolean micCapable = false; // allows mic mode or not
    private ValueAnimator animator; // animates the mode color change

    private Paint shadePaint = new Paint(); // radial shade around the circle
    private RadialGradient shader;

    private boolean animating; // true when we do not want any touch interaction

    /**
     * Creates the mic button.
     * @param context
     */
    public MicButtonView(Context context, ChatPromptScreen callback)
    {
        super(context);

        this.callback = callback;
        // Only a ChatTtsScreen callback allows mic mode. For any other screen, setMicMode always
        // ends in keyboard mode.
        micCapable = callback instanceof ChatTtsScreen;

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(currentColor);

        shadePaint.setAntiAlias(true);
        // Alpha 0 makes drawShade skip drawing until setShadeAlpha raises it.
        shadePaint.setAlpha(0);

        micOffBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), DrawableIds.micOff);
        micOnBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), DrawableIds.micOn);

        ViewCompat.setAccessibilityDelegate(this, new AccessibilityHelper(this));
    }

    /**
     * Draws the radial shade around the circle.
     * @param canvas
     */
    private void drawShade(Canvas canvas)
    {
        // At alpha 0 the gradient is neither built nor drawn.
        if (shadePaint.getAlpha() == 0)
        {
            return;
        }

        float radius = getHeight() / 2f;

        // The gradient is built once, from the size at the first visible draw, and then reused for
        // every later draw.
        if (shader == null)
        {
            // Transparent inside 55% of the radius, partly opaque at 75%, and opaque at the rim.
            // For a 40 px radius these are 22 px, 30 px and 40 px.
            shader = new RadialGradient(getWidth() / 2f, radius, radius, new int[] {
                    0x00000000,
                    0x505B2F91,
                    0xFF5B2F91
                }, new float[] { 0.55f, 0.75f, 1f }, Shader.TileMode.MIRROR);

            shadePaint.setShader(shader);
        }

        canvas.drawCircle(getWidth() / 2f, radius, radius, shadePaint);
    }

    /**
     * Slides the icon out while fading it.
     * @param animation
     */
    private void applyCollapseFrame(final ValueAnimator animation)
    {
        float value = (float) animation.getAnimatedValue();

        matrix.setTranslate(0, value);

        // Fade out the mic
        bitmapPaint.setAlpha(Math.round((1f - animation.getAnimatedFraction()) * 255));

        invalidate();
    }

    /**
     * Expand the mic back in.
     * @param animation
     */
    private void applyExpandFrame(final ValueAnimator animation)
    {
        float value = (float) animation.getAnimatedValue();

        matrix.setTranslate(0, value);

        // Fade in the mic
        bitmapPaint.setAlpha(Math.round(animation.getAnimatedFraction() * 255));

        invalidate();
    }

    /**
     * Blends the circle color between the accent and the gray shade.
     * @param animation
     */
    private void applyColorFrame(ValueAnimator animation)
    {
        // Runs 0 to 1 when entering mic mode and 1 to 0 when leaving it. blendColors mixes the
        // accent and gray colors by this value.
        float fraction = (float) animation.getAnimatedValue();
        int accentColor = 0xFF5B2F91;
        int grayColor = 0xFF969696;

        currentColor = ColorHelper.blendColors(accentColor, grayColor,
                fraction);

        circlePaint.setColor(currentColor);
        invalidate();
    }

    /**
     * Slides the keyboard icon out, then switches to mic mode.
     */
    private void animateOut()
    {
        // Slides the icon up by 65% of the height. For a 100 px tall view the icon moves 65 px.
        // The acceleration makes it leave fastest at the end.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, -getHeight() * 0.65f);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator(1.1f));

        animator.start();
        // Touches are ignored from here until animateIn finishes and clears the flag.
        animating = true;

        animator.addUpdateListener(animation ->
        {
            applyCollapseFrame(animation);
        });

        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Runs only after the slide-out, so the icon comes back already drawn as the mic.
                animateIn(); // raises back up with new mic styling.
                setMicMode(true);
            }
        });
    }

    /**
     * animate the mic back in with new mic styling applied
     */
    private void animateIn()
    {
        // Starts 65% of the height below and settles at 0, mirroring animateOut's travel from the
        // other side.
        ValueAnimator animator = ValueAnimator.ofFloat(getHeight() * 0.65f, 0f);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator(1.1f));

        animator.start();

        animator.addUpdateListener(animation ->
        {
            applyExpandFrame(animation);
        });

        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                animating = false;
            }
        });
    }

    /**
     * Tells the chat if we have the mic on or not.
     * @return
     */
    public boolean isMicActive()
    {
        // False for any callback that is not ChatTtsScreen, whatever micMode holds.
        return micCapable && micMode; // only for ChatTtsScreen.
    }

    /**
     * Resets the icon transform.
     */
    public void resetMatrix()
    {
        // Clears any slide or pulse transform left by the animations or setMicScale.
        matrix.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float radius = getWidth() / 2f;

        // The circle is drawn first so the shade and the icon paint over it.
        canvas.drawCircle(radius, radius, radius, circlePaint);
        drawShade(canvas);

        if (micMode)
        {
            // Both icons go through the shared matrix, so slide and pulse transforms apply to
            // whichever one is shown.
            canvas.drawBitmap(micOnBitmap, matrix, bitmapPaint);
        }
        else
        {
            canvas.drawBitmap(micOffBitmap, matrix, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false on ACTION_DOWN means no further events of that gesture reach this view.
        if (animating)
        {
            // do not endure touches during animations !!
            return false;
        }
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE))
        {
            // Pressed look while the finger is down or moving. Any other action restores the mode
            // color.
            circlePaint.setColor(0xFF9168C4);
            bitmapPaint.setAlpha(175);
        }
        else
        {
            circlePaint.setColor(currentColor);
            bitmapPaint.setAlpha(255);
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // With no network the tap is consumed without changing mode or calling the click
            // listener.
            if (!SdkUtils.isNetworkConnected(getContext()))
            {
                callback.showPermissionError();
                return true;
            }

            // Only the keyboard-to-mic change is animated here. In mic mode the tap just reports
            // the click.
            if (!micMode)
            {
                animateOut();
            }

            callOnClick();

            circlePaint.setColor(currentColor);
            bitmapPaint.setAlpha(255);

        }

        invalidate();
        return true;
    }

    /**
     * Switches between mic and keyboard mode, animating the circle color.
     * @param micMode
     */
    public void setMicMode(boolean micMode)
    {
        // When mic mode is not allowed, the request is forced to keyboard mode, so even a request
        // for mic mode can turn the mic off.
        if (!micCapable)
        {
            micMode = false; // all typing
        }

        // A call with the current mode starts no animation.
        if (this.micMode == micMode)
        {
            return;
        }

        // Cancelling fires the old end listener, which nulls the field before the new animator is
        // assigned below.
        if (animator != null && animator.isRunning())
        {
            animator.cancel();
        }

        this.micMode = micMode;

        if (micMode)
        {
            animator = ValueAnimator.ofFloat(0f, 1f);
        }
        else
        {
            animator = ValueAnimator.ofFloat(1f, 0f);
        }

        animator.setDuration(300);
        animator.start();
        // Touches are ignored until the color animation ends.
        animating = true;

        animator.addUpdateListener(animation ->
        {
            applyColorFrame(animation);
        });

        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                animating = false;
                animator = null;
            }
        });
    }

    /**
     * will use the db level coming in to pulse/inflate/deflate the mic inward or outward
     * @param db
     */
    public void setMicScale(float db)
    {
        // Clamped to -10..15, so the scale stays between 0.8 and 1.3. For example, db 10 gives a
        // scale of 1.2.
        if (db > 15)
        {
            db = 15;
        }
        else if (db < -10)
        {
            db = -10;
        }

        float scale = 1f + (db / 50f);
        float cx = getWidth() / 2f;
        float cy = cx;

        // Scales about the center: move the center to the origin, scale, then move back. The width
        // is used for both axes. This replaces any slide translation.
        matrix.setTranslate(-cx, -cy);
        matrix.postScale(scale, scale);
        matrix.postTranslate(cx, cy);
        invalidate();
    }

    /**
     * Sets the alpha of the radial shade.
     * @param alpha 0 - 255
     */
    public void setShadeAlpha(int alpha)
    {
        shadePaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Accessibility descriptions for the mic button.
     */
    private static class AccessibilityHelper extends ViewAccessibilityDelegate<MicButtonView>
    {
        public AccessibilityHelper(MicButtonView view)
        {
            super(view);
        }

        @Override
        protected String getRoleDescription()
        {
            return TextFormatKt.localize("button");
        }

        @Override
        protected String getLabelDescription()
        {
            // An empty content description yields null rather than an empty label.
            CharSequence contentDescription = getAccessibleView().getContentDescription();
            return !TextUtils.isEmpty(contentDescription) ? contentDescription.toString() : null;
        }

        @Override
        protected String getLabelText()
        {
            // A disabled button announces how to enable it. An enabled one has no extra label
            // text.
            if (!getAccessibleView().isEnabled())
            {
                return TextFormatKt.localize("Disabled. Type message to enable");
            }

            return null;
        }

        @Override
        protected String getHintDescription()
        {
            return TextFormatKt.localize("Double tap to send");
        }
    }
}
