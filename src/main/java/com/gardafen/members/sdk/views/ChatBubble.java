/*
 * Renders one chat message as a custom-drawn speech bubble holding an optional avatar icon, the
 * message text, a timestamp and an optional attachment thumbnail. The bubble outline is a Path
 * rebuilt from four edge coordinates (bubbleLeft, bubbleTop, bubbleRight, bubbleBottom) and
 * painted behind the child views in onDraw. onMeasure picks a starting frame, which is either a
 * placeholder frame with three bouncing dots or a narrow frame centred on the final one. animateIn
 * then moves the edges to the frame derived from the children's measured sizes, fading the
 * children in. Side (left, right, centre), colours and margins come from the field's params and
 * data and from screen-level data.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.chat.ChatMessageAccessibilityHelper;

import app.api.ApiClient;
import app.base.ScreenNavigator;
import app.fieldfactory.FieldLayoutBuilder;
import app.image.ImageCallback;
import res.Dimens;
import app.screens.ChatTtsScreen;
import app.screens.MessageRoomScreen;
import app.screens.ScreenCallbacks;
import app.ui.ViewUtils;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import chat.message.ChatParticipant;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Child views are positioned by FrameLayout margins and gravity, while the bubble shape itself is
 * drawn by this view, so margins and frame calculations must stay in step.
 */
public class ChatBubble extends FrameLayout implements FieldWidget {

    /**
     * Public static identifier for this widget kind; nothing in this class reads it.
     */
    public static String bubbleTypeName = "chatBubble";

    protected TextView messageText;
    protected FrameLayout.LayoutParams textParams;

    protected WebImageView iconView;
    /**
     * Zero means no icon; setIconAlpha removes the icon view in that case. Remote loads set it to
     * 1 so the icon is kept.
     */
    protected int iconResId;
    protected FrameLayout.LayoutParams iconParams;

    private WebImageView attachmentView;

    protected TextView timestampView;
    protected FrameLayout.LayoutParams timestampParams;

    private Field2 fieldModel;
    private ScreenCallbacks chatHost;
    private MainActivity activity;

    /**
     * Used only to compute dot heights; it dips below zero and overshoots one, so each dot sinks
     * slightly before rising past its peak.
     */
    private AnticipateOvershootInterpolator bounceInterpolator =
            new AnticipateOvershootInterpolator();

    private Path bubblePath;
    private int bubbleColor, textColor;
    private Paint bubblePaint;

    /**
     * Left bubbles sit after the avatar column, right bubbles hug the end edge, and centre bubbles
     * span from the avatar column to the end margin.
     */
    enum BubbleSide {
        ChatBubbleRight,
        ChatBubbleLeft,
        ChatBubbleCenter
    }

    private BubbleSide bubbleSide;

    private boolean animationFinished;
    private boolean placeholderShown;
    /**
     * When set, onMeasure and updateBubbleFrame use the placeholder frame as the starting frame,
     * even if no placeholder dots are shown.
     */
    public boolean sizePending;
    /**
     * Colour the bubble fill blends to during the entrance animation; stays null unless setField
     * is called, in which case the paint keeps bubbleColor.
     */
    private Integer targetColor;

    private float strokeWidth;
    private int sideMargin;
    private int bubbleMaxWidth;
    private int labelMargin;
    private int horizontalMargin;
    private int iconSize;
    private int iconMargin;
    private int bubbleMinHeight;
    private int cornerRadius;

    /**
     * Start and end edges for the entrance animation, filled by updateBubbleFrame and interpolated
     * in applyEntranceFrame.
     */
    private float startLeft, endLeft, startRight, endRight, startBottom, endBottom;
    private float bubbleLeft, bubbleTop, bubbleRight, bubbleBottom;
    /**
     * Dot animation progress from 0 to 1, read by drawDots on each redraw.
     */
    private float animFraction;
    /**
     * Last measured size; onMeasure compares against it so frame setup runs only when the size
     * actually changes.
     */
    private int containerWidth, containerHeight;

    private Paint dotPaint;
    /**
     * Dot geometry scales with the same density factor as every other dimension here; at factor 1
     * the dots have radius 3.75 and sit 11 apart.
     */
    private float dotRadius = 3.75f * SdkCore.defaultFontSize;
    private float dotSpacing = 11f * SdkCore.defaultFontSize;
    private float dotLift = 4f * SdkCore.defaultFontSize;
    private ValueAnimator dotsAnimator;

    /**
     * Set once the dot animator is created and never cleared in this class, so later calls to
     * startDotsAnimation do nothing; onAttachedToWindow restarts the existing animator instead.
     */
    private boolean dotsAnimating;

    protected ChatMessageAccessibilityHelper accessibilityDelegate;

    protected LinearLayout.LayoutParams rowParams;

    /**
     * The construction order matters: the side must be known before colours are looked up, icon
     * size and margins before the text margins use them, and textParams before the attachment
     * copies them.
     */
    public ChatBubble(MainActivity activity, Field2 bubble, ScreenCallbacks screen) {
        super(activity);

        // ViewGroups skip onDraw by default, so without this the bubble path and dots would never
        // be painted.
        setWillNotDraw(false);

        dotPaint = new Paint();

        bubblePath = new Path();
        bubblePaint = new Paint();

        this.activity = activity;
        this.fieldModel = bubble;
        this.chatHost = screen;

        // Must run before getBubbleColor, which picks the remote or local screen colour by side.
        resolveBubbleSide();

        bubbleColor = getBubbleColor();

        float density = SdkCore.defaultFontSize;
        // Outline thickness, rounded to whole pixels; used only when the outline option turns the
        // paint into a stroke.
        strokeWidth = Math.round(1.5f * density);

        sideMargin = getSideMargin();
        bubbleMaxWidth = Math.round(80.0f * density);
        labelMargin = getMarginLabel();
        horizontalMargin = getMarginH();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);

        // With the outline option the bubble is drawn as a rounded stroke of strokeWidth;
        // otherwise the default fill style paints a solid bubble.
        if (bubble.params.contains("TDFieldOptionOutline")) {
            bubblePaint.setStyle(Paint.Style.STROKE);
            bubblePaint.setStrokeCap(Paint.Cap.ROUND);
            bubblePaint.setStrokeJoin(Paint.Join.ROUND);
            bubblePaint.setStrokeWidth(strokeWidth);
        }

        dotPaint.setAntiAlias(true);
        // Placeholder colour until setPlaceholder replaces it.
        dotPaint.setColor(0xffff0000);

        bubbleMinHeight = Math.round(40.0f * density);

        cornerRadius = getCornerRadius();

        // iconSize and iconMargin are assigned inside addIconView and read by configureText, so
        // this call has to come first.
        addIconView();
        addTextView();
        addTimestamp();
        addAttachment();

        rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Row layout params are set only after the children exist; the same margins are reapplied
        // if this is called again with a changed model.
        applyRowMargins();

        fieldModel.view = this;
        setupAccessibility();
    }

    /**
     * Horizontal and bottom margins are the field's padding scaled by density; the top adds the
     * field's topMargin unscaled. For example, padding top 5 and topMargin 12 at factor 2 give 12
     * + 10 = 22.
     */
    private void applyRowMargins() {
        if (fieldModel != null && rowParams != null) {
            float density = SdkCore.defaultFontSize;
            rowParams.setMargins(
                    Math.round(fieldModel.padding.left * density),
                    fieldModel.topMargin + Math.round(fieldModel.padding.top * density),
                    Math.round(fieldModel.padding.right * density),
                    Math.round(fieldModel.padding.bottom * density));
            setLayoutParams(rowParams);
        }
    }

    /**
     * Builds the bubble, inserts it into the parent at refIndex and, for ConstraintLayout parents,
     * applies field margins through the layout builder. It returns true on every path.
     */
    public static boolean addChatBubble(MainActivity activity, ViewGroup parent,
                                        Field2 bubble, int refIndex, ScreenCallbacks screen) {
        ChatBubble widget = new ChatBubble(activity, bubble, screen);
        FieldLayoutBuilder.Companion.addFieldView(widget, parent, refIndex);
        if (parent instanceof ConstraintLayout) {
            FieldLayoutBuilder.Companion.applyFieldMargins(activity, bubble);
        }
        return true;
    }

    /**
     * Data key for the preset timestamp text; protected so subclasses can read a different key.
     */
    protected String getTimestampKey() {
        return "bubble_timestamp";
    }

    protected String getTimestampColorKey() {
        return "timestamp_label_color";
    }

    /**
     * Joda-Time pattern: hour of half-day, minutes and AM/PM marker. updateTimestamp lower-cases
     * the result, giving text such as "3:07pm".
     */
    protected String getTimestampPattern() {
        return "h:mma";
    }

    /**
     * Right takes precedence over centre if both options are present; with neither, the bubble is
     * left-aligned.
     */
    private void resolveBubbleSide() {
        if (fieldModel.params.contains("TDFieldOptionRight")) {
            bubbleSide = BubbleSide.ChatBubbleRight;
        } else if (fieldModel.params.contains("TDFieldOptionCenter")) {
            bubbleSide = BubbleSide.ChatBubbleCenter;
        } else {
            bubbleSide = BubbleSide.ChatBubbleLeft;
        }
    }

    /**
     * The accessibility helper gets the message text and the participant's name; a missing or null
     * participant yields an empty name.
     */
    private void setupAccessibility() {
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        ChatParticipant participant;
        String participantName;

        // The assignment inside the condition casts the stored value, so anything stored under
        // this key must be a ChatParticipant.
        if (fieldModel.data.containsKey("participant")
                && (participant = (ChatParticipant) fieldModel.data.get("participant")) != null) {
            participantName = participant.getName();
        } else {
            participantName = "";
        }

        accessibilityDelegate = new ChatMessageAccessibilityHelper(
                this, fieldModel.text, participantName, 0, null);

        ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
    }

    /**
     * Dots are centred in the current bubble frame, so during an entrance animation they follow
     * the moving frame.
     */
    private void drawDots(Canvas canvas) {
        float centerX = bubbleLeft + (bubbleRight - bubbleLeft) / 2.0f;
        float centerY = bubbleTop + (bubbleBottom - bubbleTop) / 2.0f;

        // Each dot lags the previous one by a tenth of a cycle, wrapped into 0 to 1. At
        // animFraction 0.95 the phases are 0.95, 0.05 and 0.15.
        float phase1 = animFraction;
        float phase2 = animFraction + 0.1f;
        if (phase2 > 1.0) phase2 -= 1.0f;
        float phase3 = animFraction + 0.2f;
        if (phase3 > 1.0) phase3 -= 1.0f;

        // Canvas y grows downward, so subtracting lifts the dot; the interpolator's value scales
        // dotLift.
        float lift1 = centerY - bounceInterpolator.getInterpolation(phase1) * dotLift;
        float lift2 = centerY - bounceInterpolator.getInterpolation(phase2) * dotLift;
        float lift3 = centerY - bounceInterpolator.getInterpolation(phase3) * dotLift;

        canvas.drawCircle(centerX - dotSpacing, lift1, dotRadius, dotPaint);
        canvas.drawCircle(centerX, lift2, dotRadius, dotPaint);
        canvas.drawCircle(centerX + dotSpacing, lift3, dotRadius, dotPaint);
    }

    /**
     * Values 0 to 100 are never read; onDotsFrame uses the animated fraction, so each 1250 ms
     * cycle maps to fraction 0 to 1 and restarts forever.
     */
    private void startDotsAnimation() {
        if (dotsAnimating) {
            return;
        }
        dotsAnimating = true;
        dotsAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
        dotsAnimator.setDuration(1250L);
        dotsAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dotsAnimator.setInterpolator(new LinearInterpolator());
        dotsAnimator.addUpdateListener(this::onDotsFrame);
        dotsAnimator.start();
    }

    /**
     * Clearing the flag stops onDraw from painting dots and keeps onAttachedToWindow from
     * restarting the animator.
     */
    private void stopPlaceholder() {
        placeholderShown = false;
        if (dotsAnimator != null && dotsAnimator.isRunning()) {
            dotsAnimator.cancel();
        }
    }

    /**
     * An explicit field colour wins. Otherwise left bubbles use the remote user's screen colour
     * and right or centre bubbles use the local user's. A non-string screen value leaves the field
     * value, possibly null or empty, to be resolved by ColorHelper.
     */
    private int getBubbleColor() {
        String colorName = fieldModel.color;
        if (colorName == null || colorName.isEmpty()) {
            Object colorValue;
            if (bubbleSide == BubbleSide.ChatBubbleLeft) {
                colorValue = SdkUtils.getScreenDataValue(
                        chatHost.getScreen(), "remote_user_bubble_color");
            } else {
                colorValue = SdkUtils.getScreenDataValue(
                        chatHost.getScreen(), "user_bubble_color");
            }
            if (colorValue instanceof String) {
                colorName = (String)colorValue;
            }
        }
        return ColorHelper.getNamedColor(activity, colorName);
    }

    /**
     * Right bubbles extend left from the container edge by the text's width plus margins, but
     * never less than bubbleMaxWidth. Other sides start after the avatar column: 15 + 35 + 15 = 65
     * at factor 1.
     */
    private float getBubbleFrameLeft() {
        if (bubbleSide == BubbleSide.ChatBubbleRight) {
            int textRight = textParams.rightMargin + labelMargin +
                    messageText.getMeasuredWidth();
            // Example at factor 1 with a 200 px wide container and 100 px of text: textRight = 38
            // + 18 + 100 = 156, so the left edge is 200 - 156 = 44.
            return containerWidth - Math.max(bubbleMaxWidth, textRight);
        }
        return iconMargin + iconSize + iconMargin;
    }

    /**
     * Left bubbles end at the wider of the minimum width past the avatar column, the text extent,
     * and the attachment extent when present. Right and centre bubbles always end horizontalMargin
     * from the container's end.
     */
    private float getBubbleFrameRight() {
        if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            int minRight = (iconMargin + iconSize + iconMargin) + bubbleMaxWidth;
            // For left bubbles textParams.leftMargin already includes the avatar column (83 at
            // factor 1), so 60 px of text gives 83 + 18 + 60 = 161, beating the minimum 65 + 80 =
            // 145.
            int textRight = textParams.leftMargin + labelMargin +
                    messageText.getMeasuredWidth();
            int result = Math.max(minRight, textRight);
            if (attachmentView != null) {
                result = Math.max(result,
                        textParams.leftMargin + labelMargin + attachmentView.getMeasuredWidth());
            }
            return result;
        }
        return containerWidth - horizontalMargin;
    }

    /**
     * The height is the text with its top and bottom margins; the bottom margin leaves room for
     * the timestamp. At factor 1 a 40 px text gives 18 + 40 + 30 = 88.
     */
    protected float getBubbleFrameBottom() {
        float bottom = textParams.topMargin + messageText.getMeasuredHeight() +
                textParams.bottomMargin;
        if (attachmentView != null) {
            // Matches the attachment's tripled top margin set in addAttachment, so the bubble
            // grows to enclose the image.
            bottom += textParams.topMargin * 3 + attachmentView.getMeasuredHeight();
        }
        return bottom;
    }

    private float getPlaceholderBubbleFrameLeft() {
        return getBubbleFrameLeft();
    }

    /**
     * Placeholder bubbles on the left have exactly the minimum width; other sides use the
     * full-width right edge.
     */
    private float getPlaceholderBubbleFrameRight() {
        if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            return getPlaceholderBubbleFrameLeft() + bubbleMaxWidth;
        }
        return containerWidth - horizontalMargin;
    }

    /**
     * Returns a bubbleMaxWidth-wide frame centred on the final frame, so the entrance animation
     * grows outward from the middle. A final frame of 65..265 at factor 1 gives 125..205.
     */
    private Pair<Float, Float> getInitFrame() {
        float left = getBubbleFrameLeft();
        float right = getBubbleFrameRight();
        float center = left + (right - left) / 2.0f;
        float halfWidth = bubbleMaxWidth / 2.0f;
        return new Pair<>(center - halfWidth, center + halfWidth);
    }

    /**
     * Same lookup order as getBubbleColor, using the label colour keys.
     */
    private int getTextColor() {
        String colorName = fieldModel.textColor;
        if (colorName == null || colorName.isEmpty()) {
            Object colorValue;
            if (bubbleSide == BubbleSide.ChatBubbleLeft) {
                colorValue = SdkUtils.getScreenDataValue(
                        chatHost.getScreen(), "remote_user_label_color");
            } else {
                colorValue = SdkUtils.getScreenDataValue(
                        chatHost.getScreen(), "user_label_color");
            }
            if (colorValue instanceof String) {
                colorName = (String)colorValue;
            }
        }
        return ColorHelper.getNamedColor(activity, colorName);
    }

    /////////////////////////////////////////////////////////////////
    // Animation steps

    private void onDotsFrame(ValueAnimator animator) {
        // The fraction (0 to 1) is used rather than the 0 to 100 value, and the redraw repaints
        // the dots at their new heights.
        animFraction = animator.getAnimatedFraction();
        invalidate();
    }

    /**
     * Once set, onMeasure no longer resets the frame, so later remeasures keep the bubble at its
     * final shape.
     */
    private void finishAnimation(Runnable onComplete) {
        animationFinished = true;
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Position is the decelerated 0 to 100 value driving geometry and fades; the fraction in 0 to
     * 1 drives the colour blend.
     */
    private void onEntranceFrame(ValueAnimator animator) {
        float rawPosition = (float)animator.getAnimatedValue();
        float fraction = animator.getAnimatedFraction();
        applyEntranceFrame(rawPosition, fraction);
    }

    /////////////////////////////////////////////////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is painted before the dots so the dots appear on top of the bubble.
        canvas.drawPath(bubblePath, bubblePaint);
        if (placeholderShown) {
            drawDots(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The frame is recomputed when the width or the height changes.
        if (containerWidth != getMeasuredWidth() || containerHeight != getMeasuredHeight()) {
            containerWidth = getMeasuredWidth();
            containerHeight = getMeasuredHeight();

            // A finished bubble keeps the frame set by snapToFinalFrame or the last animation
            // frame.
            if (animationFinished) {
                return;
            }

            // The bubble always starts at the view's top; only its left, right and bottom edges
            // change.
            bubbleTop = 0;

            // Placeholder bubbles take their fixed frame and start the dots; the frame waits for
            // animateIn to reach the real size.
            if (placeholderShown || sizePending) {
                bubbleLeft = getPlaceholderBubbleFrameLeft();
                bubbleRight = getPlaceholderBubbleFrameRight();
                startDotsAnimation();
            } else {
                // The centred start frame; outside inline hosts it is replaced at once by the
                // final frame, so such bubbles appear without animating.
                bubbleLeft = getInitFrame().first;
                bubbleRight = getInitFrame().second;
                // snapToFinalFrame does not set animationFinished, so a later size change runs
                // this setup again.
                if (!hasInlineHost()) {
                    updateBubbleFrame();
                    snapToFinalFrame();
                }
            }

            // In inline hosts the bubble starts collapsed to the minimum height and is drawn
            // immediately, ready for animateIn to expand it.
            if (hasInlineHost()) {
                bubbleBottom = bubbleMinHeight;
                setBubblePath(0);
            }
        }
    }

    /**
     * Only these two screen types play the entrance animation from onMeasure's starting frame;
     * other hosts get the final frame straight away.
     */
    private boolean hasInlineHost() {
        return chatHost instanceof ChatTtsScreen ||
                chatHost instanceof MessageRoomScreen;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes dots cancelled by onDetachedFromWindow when the placeholder is still showing.
        if (placeholderShown && dotsAnimator != null && !dotsAnimator.isRunning()) {
            dotsAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the infinite dot animator so it does not keep invalidating a view that is off
        // screen.
        if (dotsAnimator != null && dotsAnimator.isRunning()) {
            dotsAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Traces the outline clockwise from the top edge. The top corners are always rounded, and of
     * the bottom corners the one under the avatar side stays square, forming the tail. Each corner
     * is a cubic curve whose control points sit smoothing inside the corner.
     */
    private void setBubblePath(float fraction) {
        bubblePath.reset();

        bubblePath.moveTo(bubbleRight - cornerRadius, bubbleTop);
        // At factor 1 the radius is 18, so control points are pulled in by about 10.3 px, giving a
        // softer curve than a circular arc.
        float smoothing = cornerRadius / 1.75f;
        float topAttach = bubbleTop;
        float bottomAttach = bubbleTop + cornerRadius;
        bubblePath.cubicTo(
                bubbleRight - cornerRadius + smoothing, topAttach,
                bubbleRight, bottomAttach - smoothing,
                bubbleRight, bottomAttach);

        /// Bottom right corner
        if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            bubblePath.lineTo(bubbleRight, bubbleBottom - cornerRadius);
            float tailAttach = bubbleBottom;
            bubblePath.cubicTo(bubbleRight, tailAttach - cornerRadius + smoothing,
                    bubbleRight - cornerRadius + smoothing, tailAttach,
                    bubbleRight - cornerRadius, tailAttach);
        } else {
            bubblePath.lineTo(bubbleRight, bubbleBottom);
        }
        /// Bottom left corner
        if (bubbleSide == BubbleSide.ChatBubbleRight) {
            // Right bubbles square off the bottom-right corner and round the bottom-left; left
            // bubbles do the opposite.
            bubblePath.lineTo(bubbleLeft + cornerRadius, bubbleBottom);
        } else if (bubbleSide == BubbleSide.ChatBubbleCenter) {
            bubblePath.lineTo(bubbleLeft + cornerRadius, bubbleBottom);
        } else if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            bubblePath.lineTo(bubbleLeft, bubbleBottom);
        }
        /// Rounded bottom left corner for right-side and center bubbles
        if (bubbleSide == BubbleSide.ChatBubbleRight || bubbleSide == BubbleSide.ChatBubbleCenter) {
            // Rounds the bottom-left corner for right and centre bubbles, ending on the left edge
            // cornerRadius above the bottom.
            float tailAttach = bubbleBottom;
            bubblePath.cubicTo(bubbleLeft + cornerRadius - smoothing, tailAttach,
                    bubbleLeft, tailAttach - cornerRadius + smoothing,
                    bubbleLeft, tailAttach - cornerRadius);
        }

        /// Top left corner
        bubblePath.lineTo(bubbleLeft, bubbleTop + cornerRadius);
        // The top-left corner curve returns to the same x as the starting point but not the same
        // point; close() joins them with the straight top edge.
        float bubbleTopFinal = bubbleTop;
        float topCorner = bubbleLeft + cornerRadius;
        float leftCorner = bubbleLeft + cornerRadius - smoothing;
        bubblePath.cubicTo(bubbleLeft, bubbleTopFinal + cornerRadius - smoothing,
                leftCorner, bubbleTopFinal, topCorner, bubbleTopFinal);

        bubblePath.close();
    }

    @Override
    public int getBottomMargin() {
        // Bottom spacing comes from a dimension resource rather than the density factor used
        // elsewhere.
        return getResources().getDimensionPixelSize(Dimens.chatBubbleBottomMargin);
    }

    @Override
    public Field2 getField() {
        return fieldModel;
    }

    public String getFieldTitle() {
        return fieldModel.title;
    }

    @Override
    public Object getFieldValue() {
        // A chat bubble holds no editable value, so there is nothing to report.
        return null;
    }

    protected int getTimestampLabelMargin() {
        return labelMargin;
    }

    public boolean isPlaceholder() {
        return placeholderShown;
    }

    private void onActionClick(Field2 widget, Field2 field) {
        chatHost.onFieldAction(fieldModel.action, widget);
    }

    @Override
    public void refreshLayout() {

    }

    /////////////////////////////////////////////////////////////////
    // Setters

    @Override
    public void clearValue() {

    }

    public void loadIcon(String png, ImageCallback completion) {
        loadIconImage(png, completion, true);
    }

    public void loadIconImage(String url, ImageCallback finishCallback, boolean centerCrop) {
        iconView.loadImage(url, finishCallback, centerCrop);
        // Marks the icon as present so setIconAlpha keeps the view even though no drawable id was
        // resolved.
        iconResId = 1;
    }

    /**
     * Swaps in a new model and re-derives side, text, timestamp and icon. The new field colour
     * becomes the blend target for the next entrance or snap.
     */
    public void setField(Field2 newField) {
        fieldModel = newField;
        // The fill paint colour itself changes only in applyEntranceFrame or snapToFinalFrame.
        targetColor = ColorHelper.getNamedColor(activity, newField.color);
        resolveBubbleSide();
        configureText();
        bindTimestamp();
        setIconResource(newField);
    }

    @Override
    public void setFieldValue(Object newValue) {

    }

    /////////////////////////////////////////////////////////////////
    // Factory

    private void addIconView() {
        // The icon starts invisible; it is faded in with the text during the entrance and removed
        // there if no image was found.
        iconView = new WebImageView(activity, fieldModel);
        iconView.setAlpha(0.0f);

        iconSize = getIconSize();
        iconMargin = getIconMargin();

        iconView.setSize(iconSize, iconSize);

        setIconResource(fieldModel);

        iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.BOTTOM;
        iconParams.leftMargin = iconMargin;
        // Lifts the icon off the bottom so it lines up with the bubble rather than the timestamp
        // row below it.
        iconParams.bottomMargin = Math.round(27.5f * SdkCore.defaultFontSize);
        iconView.setLayoutParams(iconParams);

        addView(iconView);
    }

    private void addTextView() {
        messageText = new TextView(activity);
        FontStyle.setFont(messageText, FontStyles.regularFont());
        messageText.setAlpha(0.0f);
        textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        configureText();
        addView(messageText);
    }

    /**
     * Reads iconSize, iconMargin, sideMargin, labelMargin and horizontalMargin, so they must be
     * set before the first call.
     */
    private void configureText() {
        textColor = getTextColor();
        messageText.setTextColor(textColor);

        // Linked text takes priority over plain text; an empty text falls back to the title.
        if (fieldModel.links.size() > 0) {
            SdkUtils.bindLinkedText(
                    fieldModel, messageText, textColor, chatHost, activity);
        } else if (!fieldModel.text.isEmpty()) {
            messageText.setText(fieldModel.text);
        } else {
            messageText.setText(fieldModel.title);
        }

        float density = SdkCore.defaultFontSize;
        // Margin on the side away from the sender, sideMargin + 10: 60 at factor 1. It keeps the
        // text from reaching the opposite edge.
        int step = sideMargin + Math.round(10.0f * density);

        textParams.leftMargin = labelMargin;
        textParams.rightMargin = labelMargin;
        textParams.topMargin = labelMargin;
        // Space beneath the text reserved for the timestamp row.
        textParams.bottomMargin = Math.round(30.0f * density);

        // At factor 1 right bubbles get margins 60 left and 38 right; left bubbles 83 left and 60
        // right; centre bubbles keep 18 on all sides.
        if (bubbleSide == BubbleSide.ChatBubbleRight) {
            textParams.leftMargin = step;
            textParams.rightMargin = horizontalMargin + labelMargin;
        } else if (bubbleSide == BubbleSide.ChatBubbleCenter) {
        } else if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            textParams.rightMargin = step;
            textParams.leftMargin += iconMargin + iconSize + iconMargin;
        }

        if (bubbleSide == BubbleSide.ChatBubbleRight) {
            textParams.gravity = Gravity.END;
        } else if (bubbleSide == BubbleSide.ChatBubbleCenter) {
            textParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            textParams.gravity = Gravity.START;
        }

        messageText.setLayoutParams(textParams);
    }

    private void addTimestamp() {
        timestampView = new TextView(activity);
        FontStyle.setFont(timestampView, FontStyles.regularFontScaled());
        timestampParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The same value is used for both vertical margins; with bottom gravity only the bottom
        // margin separates the label from the view's edge.
        timestampParams.bottomMargin = getTimestampVerticalLabel();
        timestampParams.topMargin = getTimestampVerticalLabel();

        // Only right bubbles pin the timestamp to the end; left and centre bubbles pin it to the
        // start.
        if (bubbleSide == BubbleSide.ChatBubbleRight) {
            timestampParams.gravity = Gravity.BOTTOM | Gravity.END;
            timestampParams.rightMargin = labelMargin;
        } else {
            timestampParams.gravity = Gravity.BOTTOM | Gravity.START;
            timestampParams.leftMargin = labelMargin;
        }

        timestampView.setAlpha(0.0f);
        timestampView.setLayoutParams(timestampParams);
        bindTimestamp();
        addView(timestampView);
    }

    private void addAttachment() {
        // An attachment is added only when the field data holds a string thumbnail path.
        Object thumbnail = SdkUtils.getFieldDataValue(fieldModel, "attachment_thumbnail");
        if (thumbnail instanceof String) {
            Field2 imageField = new Field2();
            imageField.type = "webImage";
            imageField.text = "{100,100}";
            imageField.params.add("TDFieldOptionIsPublicUrl");
            imageField.padding = new EdgeInsets("{0,10,10,10}");
            // The thumbnail path is appended to the API base URL, so the data is expected to hold
            // a path relative to it.
            imageField.image = ApiClient.baseUrl + thumbnail;
            imageField.action = fieldModel.action;
            // A tap on the thumbnail runs this bubble's action through the host screen, passing
            // the image field as the widget.
            imageField.clickActionListener = clickedField ->
                    onActionClick(imageField, clickedField);

            attachmentView = new WebImageView(activity, imageField);

            FrameLayout.LayoutParams imageParams =
                    new FrameLayout.LayoutParams(textParams);
            // Copying textParams keeps the text's side margins and gravity; tripling the top
            // margin matches the offset that getBubbleFrameBottom adds.
            imageParams.topMargin *= 3;
            imageParams.height = attachmentView.getLayoutParams().height;
            imageParams.width = attachmentView.getLayoutParams().width;
            attachmentView.setLayoutParams(imageParams);
            addView(attachmentView);
        }
    }

    private void bindTimestamp() {
        // Missing or non-string values leave the current timestamp text and colour unchanged.
        Object timestampValue = SdkUtils.getFieldDataValue(fieldModel, getTimestampKey());
        if (timestampValue instanceof String) {
            timestampView.setText((String)timestampValue);
        }

        Object colorValue = SdkUtils.getFieldDataValue(fieldModel, getTimestampColorKey());
        if (colorValue instanceof String) {
            setTimestampTextColor((String)colorValue);
        }
    }

    private void setIconResource(Field2 iconField) {
        setIconResource(iconField.image);
    }

    /////////////////////////////////////////////////////////////////
    // Setters

    protected void setIconResource(String imageName) {
        // Any name containing "http" is treated as a URL and loaded remotely; other names are
        // looked up as drawables. A null name throws here.
        if (imageName.contains("http")) {
            loadIcon(imageName, null);
        } else {
            int id = ViewUtils.getDrawableId(activity, imageName);
            iconResId = id;
            // An unknown drawable leaves iconResId at 0, so the icon view is removed on the next
            // alpha update.
            if (iconResId != 0) {
                iconView.setImageResource(iconResId);
            }
        }
    }

    /**
     * Removal empties the field, so after the first call with no icon every later call returns
     * early.
     */
    private void setIconAlpha(float alpha) {
        if (iconView == null) {
            return;
        }
        if (iconResId != 0) {
            iconView.setAlpha(alpha);
        } else {
            removeView(iconView);
            iconView = null;
        }
    }

    private void setTimestampLabelPosition(float x) {
        // Left timestamps line up with the bubble's final left edge plus the label margin: endLeft
        // 65 gives 83 at factor 1. Other sides use a fixed end margin.
        if (bubbleSide == BubbleSide.ChatBubbleLeft) {
            timestampParams.leftMargin = Math.round(x) +
                    getTimestampLabelMargin();
        } else {
            timestampParams.rightMargin = getTimestampLabelMargin()
                    + horizontalMargin;
        }
        timestampView.requestLayout();
    }

    /**
     * Must be called before the bubble is measured to get the placeholder frame and dots; the
     * colour only tints the dots.
     */
    public void setPlaceholder(String colorName) {
        placeholderShown = true;
        int placeholderColor = ColorHelper.getNamedColor(activity, colorName);
        dotPaint.setColor(placeholderColor);
    }

    public void setTimestampTextColor(String colorName) {
        // A null name falls back to the message text colour.
        if (colorName != null) {
            timestampView.setTextColor(ColorHelper.getNamedColor(activity, colorName));
        } else {
            timestampView.setTextColor(textColor);
        }
    }

    public void updateTimestamp() {
        DateTimeFormatter format = DateTimeFormat
                .forPattern(getTimestampPattern());
        // Formats the current local time, replacing any timestamp bound from the field data.
        String timestampText = new DateTime().toString(format).toLowerCase();
        timestampView.setText(timestampText);

        // Keeps the spoken description in step with the visible time.
        accessibilityDelegate.setSentText(timestampText);
    }

    /**
     * All size helpers scale a base value by the density factor and round to whole pixels; at
     * factor 2 this gives 36.
     */
    public static int getCornerRadius() {
        float density = SdkCore.defaultFontSize;
        return Math.round(18.0f * density);
    }

    public static int getIconMargin() {
        float density = SdkCore.defaultFontSize;
        return Math.round(15.0f * density);
    }

    public static int getIconSize() {
        float density = SdkCore.defaultFontSize;
        return Math.round(35.0f * density);
    }

    public static int getMarginH() {
        float density = SdkCore.defaultFontSize;
        return Math.round(20.0f * density);
    }

    public static int getMarginLabel() {
        float density = SdkCore.defaultFontSize;
        return Math.round(18.0f * density);
    }

    public static int getSideMargin() {
        float density = SdkCore.defaultFontSize;
        return Math.round(50.0f * density);
    }

    public static int getTimestampVerticalLabel() {
        float density = SdkCore.defaultFontSize;
        return Math.round(8.0f * density);
    }

    /////////////////////////////////////////////////////////////////
    // Animation Target Updates

    public void animateIn(Runnable onComplete) {
        // Clearing the placeholder first means updateBubbleFrame starts from the placeholder frame
        // only when sizePending is set.
        stopPlaceholder();
        // With animations on, the frame is computed now, so the text must already be measured;
        // otherwise the snap waits for a layout pass.
        if (MainActivity.animationsEnabled) {
            updateBubbleFrame();
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 100.0f);
            animator.setDuration(400L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(this::onEntranceFrame);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    finishAnimation(onComplete);
                }
            });
        } else {
            // Measured widths are not final until layout, so the snap waits for a pass where the
            // text has a width.
            messageText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (messageText.getMeasuredWidth() != 0) {
                        updateBubbleFrame();
                        snapToFinalFrame();
                        finishAnimation(onComplete);
                        // Removing the listener keeps the snap and the completion callback to one
                        // run.
                        messageText.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    /**
     * End edges come from the measured children, and the start edges mirror onMeasure's choice.
     * Bottoms run from the minimum height to the content height.
     */
    private void updateBubbleFrame() {
        endLeft = getBubbleFrameLeft();
        endRight = getBubbleFrameRight();
        if (placeholderShown || sizePending) {
            startLeft = getPlaceholderBubbleFrameLeft();
            startRight = getPlaceholderBubbleFrameRight();
        } else {
            startLeft = getInitFrame().first;
            startRight = getInitFrame().second;
        }
        startBottom = bubbleMinHeight;
        endBottom = getBubbleFrameBottom();
        // The timestamp is placed against the final frame, not the animating one, so it does not
        // move during the animation.
        setTimestampLabelPosition(endLeft);
    }

    private void applyEntranceFrame(float position, float fraction) {
        // Positions run 0 to 100 and drive each edge's interpolation from start to end.
        bubbleLeft = ScreenNavigator.lerp(startLeft, endLeft, position);
        bubbleRight = ScreenNavigator.lerp(startRight, endRight, position);
        bubbleBottom = ScreenNavigator.lerp(startBottom, endBottom, position);
        setBubblePath(fraction * 100.0f);

        // Children stay hidden for the first 80% and fade in over the last 20%: position 90 gives
        // 5 * 10 / 100 = 0.5, and 100 gives 1.
        if (position < 80.0f) {
            messageText.setAlpha(0.0f);
            timestampView.setAlpha(0.0f);
            setIconAlpha(0.0f);
        } else {
            float alpha = (5.0f * (position - 80.0f)) / 100.0f;
            messageText.setAlpha(alpha);
            timestampView.setAlpha(alpha);
            setIconAlpha(alpha);
        }

        if (targetColor != null) {
            float colorFraction;
            // Clamps the blend fraction so it never exceeds 1.
            if (fraction > 1.0f) {
                colorFraction = 1.0f;
            } else {
                colorFraction = fraction;
            }
            int blended = ColorHelper.blendColors(bubbleColor, targetColor,
                    colorFraction);
            bubblePaint.setColor(blended);
        }

        invalidate();
    }

    /**
     * Puts the bubble straight into its final shape, colour and full opacity; animateIn's paths
     * also call finishAnimation.
     */
    private void snapToFinalFrame() {
        bubbleLeft = endLeft;
        bubbleRight = endRight;
        bubbleBottom = endBottom;
        setBubblePath(100.0f);

        messageText.setAlpha(1.0f);
        timestampView.setAlpha(1.0f);
        setIconAlpha(1.0f);

        if (targetColor != null) {
            bubblePaint.setColor(targetColor);
        }

        invalidate();
    }
}
