/*
 * Draws a loading indicator of six dots circling a center point, using two paints in turn. An
 * endless ValueAnimator moves a shared angle forward and redraws the view on every frame. onDraw
 * places the dots from that angle, using sizes that onMeasure takes from the view's height. The
 * colors come from a scheme number passed to setBackgroundColor, and setColorScheme picks that
 * number from a data object's color text. initialize creates the paints before applying any
 * scheme, because each scheme writes into them.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;

import app.ui.ColorHelper;

public class TDProgressSpinner extends View {
    private Paint primaryPaint;
    private Paint secondaryPaint;
    private float orbitRadius;
    private float dotRadius;
    private int purpleColor = -16730654;
    /**
     * Sixty degrees between neighbouring dots, so six dots cover the full circle.
     */
    private float dotAngleStep = (float) (Math.PI / 3);
    /**
     * Used for both x and y, so the ring is centered in the top-left square whose side is the
     * view's height.
     */
    private float centerOffset;
    /**
     * Written by the animator's update listener and read by onDraw; it runs from 0 to 2π.
     */
    private float currentAngle;
    private ValueAnimator valueAnimator;

    public TDProgressSpinner(Context context) {
        super(context);
        initialize();
    }

    public TDProgressSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    private void initialize() {
        primaryPaint = new Paint();
        primaryPaint.setAntiAlias(true);
        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);

        // Esquema de colores 0 (ver setBackgroundColor)
        this.setBackgroundColor(Color.TRANSPARENT);

        // Gira el ángulo de 0 a 2π de forma continua
        valueAnimator = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
        valueAnimator.setInterpolator(new LinearInterpolator());
        // One full turn every 1050 ms, at constant speed because of the linear interpolator.
        valueAnimator.setDuration(1050L);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = (float) animation.getAnimatedValue();
                // Each frame schedules onDraw with the new angle.
                invalidate();
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator is already started by initialize on first attach; cancel on detach leaves
        // it not started, so a later reattach restarts it from the beginning.
        if (!valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame updates and invalidate calls while the view is off screen.
        valueAnimator.cancel();
        super.onDetachedFromWindow();
    }

    // Dibuja los puntos alrededor del centro
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        double angle0 = currentAngle;
        // Subtracting from the center places each dot opposite its angle. For example, at height
        // 100 the center is 50 and the orbit is 38.1, so at angle 0 dot 1 sits at (11.9, 50).
        float point1X = (float) (orbitRadius * Math.cos(angle0));
        float point1Y = (float) (orbitRadius * Math.sin(angle0));
        // Dibuja el punto 1 (primary color)
        canvas.drawCircle(centerOffset - point1X, centerOffset - point1Y, dotRadius, primaryPaint);

        // The paints alternate primary and secondary, so the color pattern repeats every two
        // steps.
        double angle1 = currentAngle + dotAngleStep;
        point1X = (float) (orbitRadius * Math.cos(angle1));
        point1Y = (float) (orbitRadius * Math.sin(angle1));
        // Dibuja el punto 2 (secondary color)
        canvas.drawCircle(centerOffset - point1X, centerOffset - point1Y, dotRadius, secondaryPaint);

        double angle2 = currentAngle + (dotAngleStep * 2f);
        point1X = (float) (orbitRadius * Math.cos(angle2));
        point1Y = (float) (orbitRadius * Math.sin(angle2));
        // Dibuja el punto 3 (primary color)
        canvas.drawCircle(centerOffset - point1X, centerOffset - point1Y, dotRadius, primaryPaint);

        double angle3 = currentAngle + (dotAngleStep * 3f);
        point1X = (float) (orbitRadius * Math.cos(angle3));
        point1Y = (float) (orbitRadius * Math.sin(angle3));
        // Dibuja el punto 4 (secondary color)
        canvas.drawCircle(centerOffset - point1X, centerOffset - point1Y, dotRadius, secondaryPaint);

        double angle4 = currentAngle + (dotAngleStep * 4f);
        point1X = (float) (orbitRadius * Math.cos(angle4));
        point1Y = (float) (orbitRadius * Math.sin(angle4));
        // Dibuja el punto 5 (primary color)
        canvas.drawCircle(centerOffset - point1X, centerOffset - point1Y, dotRadius, primaryPaint);

        double angle5 = currentAngle + (dotAngleStep * 5f);
        point1X = (float) (orbitRadius * Math.cos(angle5));
        point1Y = (float) (orbitRadius * Math.sin(angle5));
        // Dibuja el punto 6 (secondary color)
        canvas.drawCircle(centerOffset - point1X, centerOffset - point1Y, dotRadius, secondaryPaint);
    }

    // Calcula tamaños relativos a la altura de la vista
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float measuredHeight = (float) getMeasuredHeight();

        // Orbit plus dot radius is 0.4995 of the height, just under the half-height center. At
        // height 100 that is 38.1 + 11.85 = 49.95 < 50, so the dots stay inside vertically.
        dotRadius = measuredHeight * 0.1185f; // Radio del punto de 11.85% del alto
        orbitRadius = 0.381f * measuredHeight; // Radio de la órbita a 38.1% del alto
        centerOffset = measuredHeight / 2.0f; // Se define en el centro
    }

    // El parámetro es un esquema de colores (0, 1 o 2), no un color
    @Override
    public void setBackgroundColor(int i) {
        // Only 0, 1 and 2 change the paints; any other value keeps the current colors. super is
        // never called, so this method never sets the view's real background.
        if (i != 0) {
            if (i != 1) {
                if (i == 2) { // Blanco con blanco semitransparente
                    primaryPaint.setColor(Color.WHITE);
                    secondaryPaint.setColor(-2130706433);
                }
            } else { // Esquema violeta
                primaryPaint.setColor(Color.WHITE);
                secondaryPaint.setColor(purpleColor);
            }
        } else { // Colores del tema
            primaryPaint.setColor(ColorHelper.getPrimaryColor(getContext()));
            secondaryPaint.setColor(ColorHelper.getLightBlueColor(getContext()));
        }
    }

    public void setColorScheme(Field2 field2) {
        // Scheme 2 stays in place for null input and for color text that is not recognized.
        setBackgroundColor(2); // Resetea a blanco como fallback
        if (field2 == null) {
            return;
        }
        // Matching is exact and case-sensitive, as String.equals is.
        if (field2.color.equals("white") || field2.color.equals("clear") || field2.color.isEmpty()) {
            setBackgroundColor(0);
        } else if (!field2.color.equals("purple")) {
            // Color no reconocido, mantiene el fallback (blanco)
        } else if (SdkCore.cachedIntegerI == null || SdkCore.cachedIntegerK == null || !SdkCore.cachedIntegerI.equals(SdkCore.cachedIntegerK)) {
            // Reached for "purple" unless both cached values are non-null and equal; in that case
            // scheme 2 remains.
            setBackgroundColor(1);
        }
    }
}
