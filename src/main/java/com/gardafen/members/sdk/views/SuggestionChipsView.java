/*
 * Shows a field's "options" JSON array as tappable text chips that wrap into rows, painting each
 * chip's rounded fill and outline itself from per-chip state. The constructor loads dimensions,
 * sets margins, adds the chips and starts a fade-in. onMeasure computes each chip's bounds and
 * onLayout places the children at them. Picking a chip by tap or by selectChipByText runs its
 * action through the screen callbacks. It may also highlight that chip while the other chips'
 * outlines fade. The selected flag blocks further picks, and the value methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;


import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.ColorRes2;

import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import app.screens.ChatTtsScreen;
import app.screens.ScreenCallbacks;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuggestionChipsView extends FrameLayout implements FieldWidget {
    public static String TYPE = "suggestionChips";
    /**
     * Scratch rectangle reused by every onDraw pass.
     */
    private RectF bounds = new RectF();
    /**
     * While true, taps, touch feedback and selectChipByText are ignored.
     */
    private boolean selected;
    private Context context;
    private Field2 fieldData;
    private ScreenCallbacks listener;
    private int paddingH;
    private int paddingV;
    private int spacing;
    private float strokeWidth;
    /**
     * Keyed by chip view; onMeasure and onLayout look up every child here, so each child must be
     * added through addChip.
     */
    private HashMap<TextView, ChipState> chipStates = new HashMap<TextView, ChipState>();
    private LinearLayout.LayoutParams layoutParams;

    public SuggestionChipsView(Context context, Field2 fieldData, ScreenCallbacks listener) {
        super(context);
        // FrameLayout skips onDraw by default, and the chip backgrounds are drawn only there.
        setWillNotDraw(false);
        this.context = context;
        this.fieldData = fieldData;
        fieldData.view = this;
        this.listener = listener;
        // Must come before loadOptions, since addChip uses the paddings and ChipState reads
        // strokeWidth.
        loadDimensions();
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyMargins();
        loadOptions();
        startAnimation();
    }

    private void addChip(JSONObject optionJson) {
        int color = ColorHelper.getNamedColor(context, fieldData.color);
        TextView chip = new TextView(context);
        chip.setTextColor(color);
        // Starts invisible; the fade-in animator raises it to 1.
        chip.setAlpha(0f);
        FontStyle.setFont(chip, FontStyles.regularFont());
        chip.setPadding(paddingH, paddingV, paddingH, paddingV);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chip.setLayoutParams(params);
        chip.setText(optionJson.optString("title"));
        addView(chip);
        chip.setOnClickListener((view) -> onChipClick(chip, view));
        chip.setOnTouchListener((view, event) -> onChipTouch(chip, color, view, event));
        // The action may be null, in which case a tap only highlights the chip.
        Action action = ActionParser.parseAction(optionJson.optJSONObject("action"));
        ChipState state = new ChipState(action, color);
        chipStates.put(chip, state);
    }

    private void applyMargins() {
        if (fieldData == null || layoutParams == null)
            return;

        final float fontSize = SdkCore.defaultFontSize;
        int topMargin = fieldData.topMargin;
        // The left margin is icon margin + icon size + icon margin, which lines chips up with chat
        // bubble content; padding is scaled by defaultFontSize, so padding.left 2 at size 3 adds
        // 6px.
        int leftMargin = ChatBubble.getIconMargin() + ChatBubble.getIconSize() + ChatBubble.getIconMargin();
        int rightMargin = ChatBubble.getMarginH();
        int bottomMargin = 0;
        leftMargin += Math.round(fieldData.padding.left * fontSize);
        topMargin += Math.round(fieldData.padding.top * fontSize);
        rightMargin += Math.round(fieldData.padding.right * fontSize);
        bottomMargin += Math.round(fieldData.padding.bottom * fontSize);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(layoutParams);
    }

    /**
     * Always reports success, whatever the builder does.
     */
    public static boolean create(Context context, ViewGroup view, Field2 field, int index, ScreenCallbacks listener) {
        SuggestionChipsView widget = new SuggestionChipsView(context, field, listener);
        FieldLayoutBuilder.Companion builder = FieldLayoutBuilder.Companion;
        builder.addFieldView(widget, view, index);
        if (view instanceof ConstraintLayout) {
            builder.applyFieldMargins(context, field);
        }
        return true;
    }

    private void onChipClick(TextView chip, View view) {
        if (selected)
            return;

        selectChip(chip);
    }

    /**
     * Returns false so the click listener still fires. Down and move fill the chip with its colour
     * and turn the text white, and any other action such as up or cancel restores a white fill.
     * Paint.setColor also replaces the alpha, so the fill becomes fully opaque.
     */
    private boolean onChipTouch(TextView chip, int color, View parent, MotionEvent event) {
        ChipState state = chipStates.get(chip);
        if (state == null || selected) {
            return false;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            state.fillPaint.setColor(Color.WHITE);
            chip.setTextColor(color);
        } else {
            state.fillPaint.setColor(color);
            chip.setTextColor(Color.WHITE);
        }
        invalidate();
        return false;
    }

    /**
     * The int value 0..255 sets both paints' alpha, while the fraction 0..1 sets the chip text
     * views' alpha.
     */
    private void onFadeUpdate(ValueAnimator animator) {
        int alpha = (int) animator.getAnimatedValue();
        for (TextView chip : chipStates.keySet()) {
            ChipState state = chipStates.get(chip);
            state.fillPaint.setAlpha(alpha);
            state.strokePaint.setAlpha(alpha);
            chip.setAlpha(animator.getAnimatedFraction());
        }
        invalidate();
    }

    /**
     * Active chips blend their fill from white to their colour; other chips lose their outline,
     * e.g. value 0.5 gives alpha round(127.5) = 128.
     */
    private void onColorUpdate(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        for (TextView chip : chipStates.keySet()) {
            ChipState state = chipStates.get(chip);
            if (state.active) {
                int color = ColorHelper.blendColors(Color.WHITE, state.color, value);
                state.fillPaint.setColor(color);
            } else {
                int alpha = Math.round((1f - value) * 255f);
                state.strokePaint.setAlpha(alpha);
            }
        }
        invalidate();
    }

    /**
     * Fades every chip in over 750 ms after a 60 ms delay.
     */
    private void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(750);
        animator.setStartDelay(60);
        animator.addUpdateListener((anim) -> onFadeUpdate(anim));
        animator.start();
    }

    /**
     * With an action, its pre-navigation options decide whether the view locks and whether the
     * chip is highlighted. The assignment to selected can also clear the flag set by
     * selectChipByText. A chip without an action is always highlighted and never locks the view.
     */
    private void selectChip(TextView chip) {
        ChipState state = chipStates.get(chip);
        boolean doAnimation = true;
        if (state.action != null) {
            selected = state.action.preNavigation.contains("TDActionNavActivateSuggestionChip");
            doAnimation = state.action.preNavigation.contains("TDActionNavHighlightSuggestionChip");
            // The placeholder bubble and scroll are only available when the listener is a
            // ChatTtsScreen.
            if (listener instanceof ChatTtsScreen &&
                    state.action.preNavigation.contains("TDActionNavShowPlaceholderBubble")) {
                ChatTtsScreen screen = (ChatTtsScreen) listener;
                screen.createChatBubble();
                screen.scheduleScrollToBottom();
            }
            listener.onFieldAction(state.action, null);
        }
        if (doAnimation) {
            state.active = true;
            animateHighlight(chip);
        }
    }

    /**
     * Anything other than a JSON array adds no chips; otherwise children are added in array order.
     */
    private void loadOptions() {
        Object widgetOptions = SdkUtils.getFieldDataValue(fieldData, "options");
        if (!(widgetOptions instanceof JSONArray))
            return;

        JSONArray array = (JSONArray) widgetOptions;
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            addChip(object);
        }
    }

    /**
     * All sizes scale with defaultFontSize: at 2.0 the paddings are 34 and 20, spacing is 20 and
     * the stroke is 2.
     */
    private void loadDimensions() {
        paddingH = Math.round(17f * SdkCore.defaultFontSize);
        paddingV = Math.round(10f * SdkCore.defaultFontSize);
        spacing = Math.round(10f * SdkCore.defaultFontSize);
        strokeWidth = 1f * SdkCore.defaultFontSize;
    }

    @Override
    public void refreshLayout() {
        loadDimensions();
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(ColorRes2.chipsBottomMargin);
    }

    @Override
    public void setFieldValue(Object value) {}

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void clearValue() {}

    @Override
    public Field2 getField() {
        return fieldData;
    }

    /**
     * Compares whole titles ignoring case. The view is locked before searching, so with no match
     * it stays locked and animateHighlight(null) fades every inactive chip's outline.
     */
    public boolean selectChipByText(String selection) {
        if (selected)
            return false;

        selected = true;
        for (TextView chip : chipStates.keySet()) {
            if (chip.getText().toString().toLowerCase().equals(selection.toLowerCase())) {
                selectChip(chip);
                return true;
            }
        }

        animateHighlight(null);
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is inset by half the stroke so the outline stays inside the chip: a 2px
        // stroke insets 1px per side.
        float radius = ChatBubble.getCornerRadius();
        float hw = strokeWidth / 2f;
        for (TextView chip : chipStates.keySet()) {
            ChipState state = chipStates.get(chip);
            bounds.set(state.bounds.left + hw, state.bounds.top + hw, state.bounds.right - hw, state.bounds.bottom - hw);
            canvas.drawRoundRect(bounds, radius, radius, state.fillPaint);

            if (state.strokePaint.getAlpha() > 0)
                canvas.drawRoundRect(bounds, radius, radius, state.strokePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds come only from onMeasure; an unchanged layout keeps the earlier child positions.
        if (!changed)
            return;

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            Rect r = chipStates.get(child).bounds;
            child.layout(r.left, r.top, r.right, r.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children, so their measured sizes are valid below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = 0;
        int posX = 0;
        int posY = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            ChipState state = chipStates.get(child);
            state.bounds.set(posX, posY, posX + child.getMeasuredWidth(), posY + child.getMeasuredHeight());
            posX += child.getMeasuredWidth();
            // A chip at a row's start never wraps, even when wider than maxWidth. With maxWidth 300,
            // spacing 10 and chips 120 and 150 wide, a third chip 50 wide ends at 340 and moves to
            // the next row.
            if (state.bounds.left != 0 && posX > maxWidth) {
                // Start a new row and place the same chip again.
                posX = 0;
                // The finished row's height is taken from the previous chip, which is the last
                // chip placed on that row.
                posY += getChildAt(i - 1).getMeasuredHeight() + spacing;
                i--;
            } else {
                posX += spacing;
            }
            // Tracks the bottom of the latest chip, so the last value is the full height.
            totalHeight = posY + child.getMeasuredHeight();
        }
        setMeasuredDimension(maxWidth, totalHeight);
    }

    /**
     * The chip passed in, normally the chosen one, gets white text; the 250 ms animation then
     * drives onColorUpdate.
     */
    public void animateHighlight(TextView ignore) {
        if (ignore != null)
            ignore.setTextColor(Color.WHITE);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(250);
        animator.addUpdateListener((anim) -> onColorUpdate(anim));
        animator.start();
    }

    /**
     * Both paints start transparent, with a white fill and a coloured stroke, until the fade-in
     * raises their alpha. The stroke width is taken once, when the state is built.
     */
    private class ChipState {
        Action action;
        int color;
        boolean active;
        Rect bounds;
        Paint fillPaint;
        Paint strokePaint;

        public ChipState(Action action, int color) {
            bounds = new Rect();
            fillPaint = new Paint();
            strokePaint = new Paint();
            this.action = action;
            this.color = color;
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAlpha(0);
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(color);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setAlpha(0);
        }
    }
}
