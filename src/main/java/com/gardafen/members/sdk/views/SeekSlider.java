/*
 * Turns a SeekBar into a discrete option picker for a Field2 form field. The progress range is
 * split into one step per option; the built-in progress drawable is hidden, onDraw paints the
 * track, option dots and thumb, and drawLabels writes option texts at matching positions. Drag
 * release, accessibility scrolls, setValue and a pre-selected option all go through
 * animateToSnapped, which rounds to the nearest step and animates progress there. hasSelection
 * gates value, score and thumb drawing, and lockSelection switches drawing to the accent color
 * until the next touch. Sizes come from SdkCore font sizes and are recomputed by refreshLayout.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;

import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.res.DrawableIds;

public final class SeekSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, FieldWidget {
    Field2 field;

    Context context;
    private int sidePadding;
    private int topMargin;
    private int trackOffset;

    private LinearLayout.LayoutParams layoutParams;

    Paint unselectedPaint = new Paint();
    Paint accentPaint = new Paint();
    Paint thumbRingPaint = new Paint();
    Paint selectedPaint = new Paint();
    Paint strokePaint = new Paint();
    Paint progressPaint = new Paint();
    Paint textPaint = new Paint();

    int optionStep = 33;
    int animDuration = 400;
    /**
     * False until a value is picked; while false, getFieldValue returns null, getFieldScore
     * returns 0 and no thumb is drawn.
     */
    boolean hasSelection;
    /**
     * Set by lockSelection and cleared when a new drag starts; while true onDraw uses the accent
     * color and isInteractive is false.
     */
    boolean confirmed = false;

    private SeekBarChangeListener progressListener;

    /**
     * Checks that labels, centred at the same x as in drawLabels, keep 5 px from each outer edge
     * and 10 px between neighbours; an empty option list always fits.
     */
    private boolean labelsFit() {
        float trackW = this.getWidth() - (sidePadding * 2);
        float optionX;
        if (field.options.size() == 0) return true;
        float[][] opX = new float[ field.options.size()][2];
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            // Must stay identical to the formula in drawLabels, or the fit check measures
            // positions other than the drawn ones.
            optionX = (float)this.trackOffset + (float)((double)this.snapToStep(this.optionStep * i) / (double)this.getMax() * trackW) + getSideInset();
            opX[i][0] = optionX;
            optionX = textPaint.measureText(option.text);
            opX[i][1] = optionX/2f;
        }

        for (int i = 0; i < field.options.size()+1; i++) {
            if (i == 0) {
                //label[i] left edge
                if (opX[i][0] - opX[i][1] - 5 < 0) {
                    return false;
                }
            } else if (i == field.options.size()) {
                //last label's right edge
                if ((this.getWidth() + getSideInset() * 2) - (opX[field.options.size() - 1][0] + opX[field.options.size() - 1][1]) - 5 < 0) {
                    return false;
                }
            } else {
                //label i's left edge minus label i-1's right edge
                if ((opX[i][0] - opX[i][1]) - (opX[i - 1][0] + opX[i - 1][1]) - 10 < 0) {
                    // For example, centres 100 and 150 with half-widths of 30 give 120 - 130 - 10
                    // = -20, so the labels overlap.
                    return false;
                }
            }
        }
        return true;
    }

    public SeekSlider(Context parent, Field2 field) {
        super(parent);
        this.context = parent;
        this.field = field;

        this.layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyLayoutParams();
        applyPadding();
        applyThumbOffset();
        // With this marker in the field's params the slider starts with no value chosen; otherwise
        // the initial progress counts as a selection.
        if (field.params.contains("TDFieldOptionDefaultEmpty")) {
            hasSelection = false;
        } else {
            hasSelection = true;
        }
        // Integer division over max, which defaults to 100 on SeekBar. Four options give 100/3 =
        // 33 and three give 50. A single option uses the whole range as its step.
        this.optionStep = Math.round((this.getMax() / (field.options.size() == 1 ? 1 : field.options.size()-1)));
        // Arrow keys move exactly one option per press.
        this.setKeyProgressIncrement(optionStep);

        this.setOnSeekBarChangeListener(this);
        // Hides the standard progress drawing; onDraw paints the track instead.
        this.getProgressDrawable().setAlpha(0);

        setupPaints();
        this.setBackgroundResource(DrawableIds.sliderBackground);
    }

    private FieldOption getCurrentFieldOption() {
        // Maps progress to an index with integer division. With 4 options and max 100 (step 33),
        // progress 0 gives 4*(-1)/100 = 0, 33 gives 128/100 = 1, 66 gives 2, and 99 or 100 give 3;
        // with 3 options, 0, 50 and 100 give 0, 1 and 2.
        return field.options.get((field.options.size()) * (getProgress()-1)/this.getMax());
    }

    private boolean isValueSelected() {
        return hasSelection;
    }

    /**
     * With step 33, 50 gives 1.52, rounded to 2, so 66; 16 gives 0.48, rounded to 0.
     */
    private int snapToStep(int value) {
        //nearest multiple of step
        return Math.round((float)value / (float)optionStep) * optionStep;
    }

    private void applyLayoutParams()
    {
        // Height and side margins scale with SdkCore.defaultFontSize, but the top margin scales
        // with SdkCore.currentFontSize.
        this.layoutParams.height = Math.round(SdkCore.defaultFontSize * 32);
        this.topMargin = Math.round(SdkCore.currentFontSize * 20);
        this.layoutParams.setMargins(this.getSideInset(), this.topMargin, this.getSideInset(), 0);
        this.setLayoutParams(this.layoutParams);
    }

    private void applyPadding() {
        this.sidePadding = Math.round(SdkCore.defaultFontSize * 16);
        this.setPadding(this.sidePadding, 0, this.sidePadding, 0);
    }

    private void updateTextSize() {
        FontStyle.setFont(textPaint, FontStyles.sliderOptionFont());
        // Resetting to the style's size first lets a later refresh grow labels back; before the
        // view has a parent, as during construction, only that size is applied.
        if (this.getParent() == null) return;
        float compactSize = FontStyles.sliderOptionFont().getSize();
        // Shrinks by 1 per pass until the labels fit, stopping at 15 even if they still overlap;
        // from 18 it tries 17, 16 and 15.
        while (!labelsFit() && compactSize > 15) {
            compactSize -= 1f;
            textPaint.setTextSize(compactSize);
        }
        if (this.getParent() != null)
            ((View) this.getParent()).invalidate();
    }

    private void applyThumbOffset() {
        this.trackOffset = Math.round(SdkCore.defaultFontSize * 16);
        this.setThumbOffset(trackOffset);
    }

    private void updateStrokeWidth() {
        strokePaint.setStrokeWidth(SdkCore.defaultFontSize * 2);
    }

    private void setupPaints() {
        // Fallback color name when the field sets none; the chosen color drives the stroke,
        // selected dots, progress bar and labels.
        String colorString = "lightBlue";
        if (field.color != null && !field.color.isEmpty())
        {
            colorString = field.color;
        }

        int bubbleColor = ColorHelper.getNamedColor(this.context, colorString);
        strokePaint.setStyle(Paint.Style.STROKE);
        updateStrokeWidth();
        strokePaint.setColor(bubbleColor);
        strokePaint.setAntiAlias(true);

        selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectedPaint.setColor(bubbleColor);
        selectedPaint.setAntiAlias(true);

        unselectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        unselectedPaint.setColor(ColorHelper.getNamedColor(this.context, "gray"));
        unselectedPaint.setAntiAlias(true);

        accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        accentPaint.setColor(ColorHelper.getErrorColor(context));
        accentPaint.setAntiAlias(true);

        thumbRingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        thumbRingPaint.setColor(ColorHelper.getNamedColor(this.context, "white"));
        thumbRingPaint.setAntiAlias(true);

        progressPaint.setColor(bubbleColor);
        progressPaint.setAntiAlias(true);

        textPaint.setColor(bubbleColor);
        // Centre alignment makes the x given to drawText the label's midpoint, which labelsFit
        // relies on when it subtracts half the text width.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        updateTextSize();
    }

    public void animateTo(int newProg) {
        hasSelection = true;
        int currentProg = getProgress();

        // With step 33 the last option sits at 99, so it is moved to the track end.
        if (newProg == 99) {
            newProg = 100;
        }

        long animatedTime;
        int diff = currentProg - newProg;
        if (diff < 0) {
            diff *= -1;
        }

        // 400 ms per half step, the half step taken in integer division: step 33 gives 16, so one
        // step of 33 takes 825 ms and 0 to 100 takes 2500 ms.
        animatedTime = (long) ((double) diff / (optionStep / 2) * animDuration);

        ValueAnimator seekAnimator = ValueAnimator.ofInt(currentProg, newProg);
        seekAnimator.setDuration(animatedTime);
        seekAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                final int animatedValue = (Integer)animation.getAnimatedValue();
                // Each frame goes through setProgress, so onProgressChanged and the progress
                // listener see every intermediate value.
                setProgress(animatedValue);
            }
        });

        seekAnimator.start();
    }

    public void animateToSnapped(int newProg) {
        int snappedProg = snapToStep(newProg);
        animateTo(snappedProg);
    }

    @Override
    public void refreshLayout() {
        // Recomputes every font-size-derived metric, in the same order the constructor first sets
        // them.
        this.applyLayoutParams();
        this.applyPadding();
        this.applyThumbOffset();
        this.updateStrokeWidth();
        this.updateTextSize();
    }

    public void drawLabels(Field2 field, Canvas canvas, int textY) {
        float trackW = this.getWidth() - (sidePadding * 2);

        float optionX;
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            optionX = (float)this.trackOffset + (float)((double)this.snapToStep(this.optionStep * i) / (double)this.getMax() * trackW) + getSideInset();
            canvas.drawText(option.text, optionX, (float)textY, textPaint);

            //handle pre-selected option
            if (option.selected && !hasSelection) {
                // Applied once, on the first draw before any selection; clearing the option's flag
                // keeps later draws from repeating it.
                hasSelection = true;
                animateToSnapped(optionStep * i);
                option.selected = false;
            }
        }
    }

    public boolean isInteractive() {
        return isValueSelected() && !confirmed;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    public int getFieldScore() {
        if (!hasSelection) return 0;

        if (field.options.size() > 0) {
            return getCurrentFieldOption().score;
        } else {
            // Without options the raw progress is used as the score.
            return getProgress();
        }
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Object getFieldValue() {

        if (!hasSelection) return null;

        if (field.options.size() > 0) {
            return getCurrentFieldOption().value;
        } else {
            return getProgress();
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void clearValue() {

    }

    public int getSideInset()
    {
        // Also used as the layout's side margins and added to every label x.
        return Math.round(SdkCore.defaultFontSize * 15);
    }

    public void lockSelection() {
        confirmed = true;
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        float trackW = this.getWidth() - (sidePadding * 2);
        int h = getHeight();
        int trackOffset = this.trackOffset;
        float trackStart = trackOffset;

        // thumbX scales progress by getMax and truncates to whole pixels; progressX for the bars
        // scales by 100.
        float thumbX = trackOffset + (int)(((double)getProgress() / (double)getMax()) * trackW);
        float curY = h / 2f;
        // For a 96 px tall view: tick radius 16, selected 19.2 and thumb 32.
        float tickSize = h / 6f;
        float middleRadius = h / 3f;
        float selectedRadius = h / 5f;
        float progressX = this.getProgress() / 100f * trackW;

        if (confirmed) {
            // Locked: only the part after the progress point is drawn, in the accent color.
            c.drawRect(this.getLeft() + progressX,
                    curY - (SdkCore.defaultFontSize * 3),
                    this.getRight() - this.getThumbOffset() * 2,
                    curY + (SdkCore.defaultFontSize * 1.5f),
                    accentPaint);
        } else {
            // Unlocked: a bar of 3 font units either side of centre up to the progress point, then
            // a gray bar of 1.5 units after it.
            c.drawRect(this.getLeft(),
                    curY - (SdkCore.defaultFontSize * 3),
                    this.getLeft() + progressX,
                    curY + (SdkCore.defaultFontSize * 3),
                    progressPaint);
            c.drawRect(this.getLeft() + progressX,
                    curY - (SdkCore.defaultFontSize * 1.5f),
                    this.getRight() - this.getThumbOffset() * 2,
                    curY + (SdkCore.defaultFontSize * 1.5f),
                    unselectedPaint);
        }

        float optionX;
        for (int i = 0; i < field.options.size(); i++) {
            optionX = trackStart + (int) (((double) (optionStep * i)/ (double)this.getMax()) * trackW);
            // The option at exactly the current progress gets a ring around a small dot, options
            // already passed a filled dot, the rest a small gray dot; without a selection every
            // option is gray.
            if (getProgress() == optionStep * i && hasSelection) {
                c.drawCircle(optionX, curY, selectedRadius, strokePaint);
                c.drawCircle(optionX, curY, tickSize, selectedPaint);
            } else if (getProgress() >= optionStep * i && hasSelection) {
                c.drawCircle(optionX, curY, selectedRadius, selectedPaint);
            } else {
                c.drawCircle(optionX, curY, tickSize, unselectedPaint);
            }
            if (confirmed) {
                c.drawCircle(optionX, curY, selectedRadius, accentPaint);
            }
        }
        if (hasSelection) {
            c.drawCircle(thumbX, curY, middleRadius, strokePaint);
            c.drawCircle(thumbX, curY, middleRadius, thumbRingPaint);
            c.drawCircle(thumbX, curY, tickSize, selectedPaint);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progressListener != null)
        {
            progressListener.onProgressChanged(seekBar, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching counts as making a selection and unlocks a locked value.
        if (!hasSelection){
            hasSelection = true;
        }
        confirmed = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing a drag snaps to the nearest option.
        animateToSnapped(getProgress());
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle bundle)
    {
        boolean retVal = super.performAccessibilityAction(action, bundle);
        // The first forward scroll without a selection picks option 0; later ones move one step,
        // e.g. 33 to 66, and snapping keeps the result on an option.
        if(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        {
            if (!isValueSelected())
                animateToSnapped(0);
            else
                animateToSnapped(getProgress() + optionStep);
        }
        else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            animateToSnapped(getProgress() - optionStep);
        else
            return retVal;

        // Both handled actions still return the superclass result.
        return retVal;
    }

    @Override
    public void sendAccessibilityEvent(int eventType)
    {
        // Focus and selection events are replaced by a spoken summary; every other event type is
        // passed on unchanged.
        if(eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_SELECTED)
        {
            if(isValueSelected())
            {
                String valueStr = SdkCore.sessionListener.getLocalizedString("Use volume keys to change selection.");
                // Option number is progress/step + 1 and the total is 100/step + 1, both in
                // integer division: step 33 at progress 66 reads option 3 of 4.
                String selectStr = SdkCore.sessionListener.getLocalizedString("Option %s of %s.", getProgress()/optionStep + 1, Math.round(100/optionStep) + 1) + " ";
                // Underscores in the value are spoken as spaces.
                String curValStr = SdkCore.sessionListener.getLocalizedString("Value") + ": " + getFieldValue().toString().replaceAll("_", " ") + ". ";
                announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Seekbar.") + " " + curValStr + selectStr + valueStr);
            }
            else
            {
                String valueStr = SdkCore.sessionListener.getLocalizedString("Press volume up to make a selection.");
                announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Seekbar.") + " " + SdkCore.sessionListener.getLocalizedString("No selection.") + " " + valueStr);
            }
        }
        else
        {
            super.sendAccessibilityEvent(eventType);
        }
    }

    public void setOnSeekBarProgressChangeListener (SeekBarChangeListener seekBarListener) {
        progressListener = seekBarListener;
    }

    public void setValue(int progress) {
        // Snapped before animating, so any requested progress lands on an option.
        animateToSnapped(progress);
    }
}
