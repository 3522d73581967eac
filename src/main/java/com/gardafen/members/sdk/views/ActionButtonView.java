/*
 * Builds a call-to-action button from field data and draws its outline by hand. The constructor
 * sets margins, colors, the label, the icon tint and an optional option label. It also checks the
 * view above. If that view is an action button whose field lacks "TDFieldOptionIsLast", the button
 * above is marked first in group and this one last in group. onMeasure stores the size, stroke
 * width and corner radius, then clears the path. onDraw rebuilds the path when it is null, fills
 * it if a background paint exists, and strokes it. create() builds the view and hands it to
 * FieldLayoutBuilder.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;
import res.ColorIds;
import res.DimenIds;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FontStyles;

/**
 * Action button drawn with a custom outline. It extends {@link com.gardafen.members.sdk.views.CallToActionView}.
 *
 * An action button directly below another action button joins it into one group.
 */
public final class ActionButtonView extends CallToActionView
{
    public static String SETTINGS_BUTTON_KEY = "settingsButton";
    private Field2 fieldData;
    private TextView optionView;
    private TextView labelView;
    /**
     * Last measured size; it starts at 0, so the first non-zero measure triggers a path rebuild.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * In pixels, refreshed in onMeasure together with borderWidth.
     */
    private float cornerRadius;
    private float borderWidth;
    /**
     * Set on this button when it merges with the action button above it.
     */
    private boolean lastInGroup;
    /**
     * Set by the action button below through markFirstInGroup, so one button can have both flags.
     */
    private boolean firstInGroup;
    private Paint backgroundPaint; // when background color is set
    /**
     * Null means stale; onDraw rebuilds it before drawing.
     */
    private Path outlinePath;
    private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // style used only for border thickness and color
    private int textColor = Color.BLACK; // default

    /**
     * Provide stylings.
     *
     * @param context
     * @param fieldData
     */
    public ActionButtonView(Context context, Field2 fieldData)
    {
        super(context, fieldData);

        this.fieldData = fieldData;
        // Without this the view may skip its own onDraw, and the outline would never be painted.
        setWillNotDraw(false); // canvas

        // With null data only the draw flag is set: no margins, colors, text or grouping are
        // applied.
        if (fieldData == null)
        {
            return;
        }

        // Equal to the border width dimension; subtracting it pulls the button up so its top
        // stroke overlaps the field above.
        int topMargin = getResources().getDimensionPixelSize(DimenIds.borderWidth);
        int sideMargin = getResources().getDimensionPixelSize(DimenIds.sideMargin);

        if (fieldData.isFooter())
        {
            sideMargin = 0; // footer buttons have no side margin
        }

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.MITER);

        Layout layout = fieldData.layout;
        // Without a layout background color, onDraw only strokes the outline and paints no fill.
        if (layout != null && layout.backgroundColor != null)
        {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(ColorHelper.getNamedColor(context, fieldData.layout.backgroundColor));
        }

        // An empty color string falls back to a fixed gray stroke.
        if (fieldData.color.isEmpty())
        {
            outlinePaint.setColor(0xFFA9A9A9);
        }
        else
        {
            outlinePaint.setColor(ColorHelper.getNamedColor(context, fieldData.color));
        }

        // Padding units are scaled by SdkCore.defaultFontSize and rounded; e.g. padding.left 1.5
        // at size 16 gives 24 px plus sideMargin.
        layoutParams.setMargins(Math.round(fieldData.padding.left * SdkCore.defaultFontSize) + sideMargin,

                // pulled up by the border width so it overlaps the field above
                -topMargin + Math.round(fieldData.padding.top * SdkCore.defaultFontSize) + this.fieldData.topMargin,
                Math.round(fieldData.padding.right * SdkCore.defaultFontSize) + sideMargin, Math.round(fieldData.padding.bottom * SdkCore.defaultFontSize));

        setLayoutParams(layoutParams);

        // Text stays black unless the field names a color.
        if (!fieldData.textColor.isEmpty())
        {
            textColor = ColorHelper.getNamedColor(context, fieldData.textColor);
        }

        if (!fieldData.title.isEmpty())
        {
            this.label.setText(fieldData.title);
            this.label.setTextColor(textColor);
            applyFont();
            // The description is set only once the core is ready, in the form
            // "_CallToActionButton_<name>|<TITLE>".
            if (SdkCore.isReady)
            {
                setContentDescription("_CallToActionButton_" + fieldData.name + "|" + fieldData.title.toUpperCase());
            }
        }

        String iconColor;
        // Icon color precedence: a non-empty string "iconColor" value, then the field text color,
        // then "lightGray".
        Object fieldIconColor = SdkUtils.getFieldDataValue(fieldData, "iconColor");
        if (fieldIconColor instanceof String && !((String) fieldIconColor).isEmpty())
        {
            iconColor = (String) fieldIconColor;
        }
        else if (!fieldData.textColor.isEmpty())
        {
            iconColor = fieldData.textColor;
        }
        else
        {
            iconColor = "lightGray";
        }

        icon.setColorFilter(ColorHelper.getNamedColor(context, iconColor));

        Pair<Field2, View> prevFieldAndView = SdkUtils.getPreviousFieldAndView(fieldData);
        if (shouldMergeWithPrevious(prevFieldAndView.first, prevFieldAndView.second))
        {
            ((ActionButtonView) prevFieldAndView.second).markFirstInGroup();
            markLastInGroup();
        }
        else
        {
            // Merged buttons get the same background through markFirstInGroup and markLastInGroup,
            // so both paths end with it.
            applyDefaultBackground();
        }

        // Only the first option is read; if its text is empty, no option view is created.
        if (fieldData.options.size() > 0)
        {
            FieldOption option = fieldData.options.get(0);

            if (option.text.isEmpty())
            {
                return; // nothing to show.
            }

            optionView = new TextView(context);
            optionView.setBackgroundColor(0xFF00FFFF);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            // Ten times the default font size, unlike setOptionText, which uses 10 × display
            // density.
            params.rightMargin = Math.round(SdkCore.defaultFontSize * 10);

            params.addRule(RelativeLayout.LEFT_OF, icon.getId());

            optionView.setLayoutParams(params);

            optionView.setText(option.text);
            optionView.setTextColor(getResources().getColor(ColorIds.optionText));

            // Called again now that optionView exists so it gets the bold font; the earlier call
            // ran before it was created.
            applyFont();

            addView(optionView);
        }
    }

    /**
     * Applies the default button background.
     */
    private void applyDefaultBackground()
    {
        setBackgroundResource(DrawableIds.actionButtonBackground);
    }

    /**
     * Whether this button joins the action button directly above it into one group.
     *
     * @return
     */
    private boolean shouldMergeWithPrevious(Field2 fieldAbove, View viewAbove)
    {
        // A button whose field carries "TDFieldOptionIsLast" ends a group, so the next button
        // starts fresh.
        if (viewAbove instanceof ActionButtonView && !fieldAbove.params.contains("TDFieldOptionIsLast"))
        {
            return true;
        }

        return false;
    }

    /**
     * attaches this view to the view group, returns true if succeed
     *
     * @param callback
     * @param viewGroup
     * @param fieldData
     * @return
     */
    public static boolean create(Context callback, ViewGroup viewGroup, Field2 fieldData, int index)
    {
        // The constructor already merges with the previous field, so grouping happens before the
        // view is attached.
        ActionButtonView fieldEditText = new ActionButtonView(callback, fieldData);

        FieldLayoutBuilder.Companion companion = FieldLayoutBuilder.Companion;
        boolean viewAdded = companion.addFieldToGroup(callback, viewGroup, index, fieldEditText, fieldData);

        if (viewGroup instanceof ConstraintLayout)
        {
            // Extra margins are applied only for ConstraintLayout parents.
            companion.applyFieldMargins(callback, fieldData);
        }

        return viewAdded;
    }

    private void applyFont()
    {
        // Each view is null-checked because labelView and optionView are created lazily and may
        // not exist.
        if (labelView != null)
        {
            FontStyle.setFont(labelView, FontStyles.fieldBodyFont());
        }

        if (label != null)
        {
            FontStyle.setFont(label, FontStyles.fieldBodyFont());
        }

        if (optionView != null)
        {
            FontStyle.setFont(optionView, FontStyles.fieldBodyFont().inBold());
        }
    }

    public void setOptionText(String text, int color, boolean isTextPlaceHolder)
    {
        // Created on the first call and reused; later calls only update text, color and typeface.
        if (labelView == null)
        {
            labelView = new TextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            if (icon != null)
            {
                params.addRule(RelativeLayout.LEFT_OF, icon.getId());
            }

            // Right margin is 10 density-scaled pixels, leaving a gap before the icon.
            params.setMargins(0, 0, Math.round(getResources().getDisplayMetrics().density * 10), 0);
            labelView.setLayoutParams(params);
            addView(labelView);

            applyFont();
        }
        labelView.setText(text);
        labelView.setTextColor(color);

        FontStyle fontStyle = FontStyles.fieldBodyFont();
        // Placeholder text is shown bold and real values light, replacing the typeface applyFont
        // set.
        if (isTextPlaceHolder)
            labelView.setTypeface(fontStyle.inBold().getTypeface());
        else
            labelView.setTypeface(fontStyle.inLight().getTypeface());
    }

    @Override
    public void showLoading()
    {
        super.showLoading();
        // Must follow super.showLoading so the spinner set up there ends with a transparent
        // background.
        spinner.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void refreshLayout()
    {
        // Only fonts are reapplied; the outline is rebuilt by the measure and draw cycle instead.
        applyFont();
    }

    private float getBorderWidth()
    {
        // Thickness is scaled by the default font size; e.g. 0.125 × 16 gives 2 px.
        if (fieldData != null && fieldData.layout != null && fieldData.layout.borderThickness != null)
        {
            return fieldData.layout.borderThickness * SdkCore.defaultFontSize;
        }

        return getResources().getDimension(DimenIds.borderWidth);
    }

    @Override
    public int getBottomMargin()
    {
        // Only a button that ends a group adds the last-option bottom margin.
        if (fieldData.params.contains("TDFieldOptionIsLast"))
        {
            return getResources().getDimensionPixelSize(DimenIds.lastOptionBottomMargin);
        }

        return 0;
    }

    /**
     * Generates the path as used by onDraw() after the first call in.
     */
    private void updateOutlinePath()
    {
        // A stroke is centered on its path, so insetting by half its width keeps it inside the
        // view; a 2 px border gives a 1 px inset.
        float offset2 = borderWidth / 2F; // pixels, draws from center to either side of the canvas

        if (lastInGroup)
        {
            // The last-in-group shape uses half the stroke width as its inset. It is replaced
            // below when the button is also first.
            outlinePath = FormFieldView2.buildBottomRoundedPath(viewWidth, viewHeight, offset2, cornerRadius);

            // A button that is both first and last sits mid-group, so it gets square corners.
            if (firstInGroup)
            {
                outlinePath = FormFieldView2.buildRectPath(viewWidth, viewHeight, offset2);
            }
        }
        else if (firstInGroup)
        {
            outlinePath = FormFieldView2.buildTopRoundedPath(viewWidth, viewHeight, offset2, cornerRadius);
        }
        else
        {
            // A button outside any group is rounded on all corners.
            outlinePath = FormFieldView2.buildRoundedRectPath(viewWidth, viewHeight, offset2, cornerRadius);
        }
    }

    private float getCornerRadius()
    {
        if (fieldData != null && fieldData.layout != null && fieldData.layout.cornerRadius != null)
        {
            return fieldData.layout.cornerRadius * SdkCore.defaultFontSize;
        }

        // Fallback of 4 units; at font size 16 this is 64 px.
        return 4f * SdkCore.defaultFontSize;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The path is built lazily here, after onMeasure has set the size and stroke values.
        if (outlinePath == null)
        {
            updateOutlinePath();
        }

        // draw background processed color
        if (backgroundPaint != null)
        {
            // The fill is drawn before the stroke so the border stays on top.
            canvas.drawPath(outlinePath, backgroundPaint);
        }

        // Draw the Custom Path Outline
        canvas.drawPath(outlinePath, outlinePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Values are recomputed only on a size change, so repeated measures at the same size keep
        // the cached path.
        if (viewWidth != getMeasuredWidth() || viewHeight != getMeasuredHeight())
        {
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            borderWidth = getBorderWidth();
            outlinePaint.setStrokeWidth(borderWidth);
            cornerRadius = getCornerRadius();
            // Clearing the path makes the next onDraw rebuild it with the new size.
            outlinePath = null; // rebuilt on next draw
        }
    }

    private void markFirstInGroup()
    {
        // Called on the button above by the one merging beneath it.
        firstInGroup = true;
        applyDefaultBackground();
    }

    private void markLastInGroup()
    {
        lastInGroup = true;
        applyDefaultBackground();
    }
}
