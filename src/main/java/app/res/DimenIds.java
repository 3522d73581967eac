/*
 * Holds ids of dimension resources, each field named exactly as its resource.
 * Resources.getDimensionPixelSize or getDimension turns an id into pixels for the current density.
 */
package app.res;

public final class DimenIds {
    public static final int fieldBottomMargin = R.dimen.fieldBottomMargin;
    public static final int fieldHorizontalMargin = R.dimen.fieldHorizontalMargin;
    public static final int footerLabelStartPadding = R.dimen.footerLabelStartPadding;
    public static final int footerLabelTopPadding = R.dimen.footerLabelTopPadding;
    public static final int labelBottomMargin = R.dimen.labelBottomMargin;
    public static final int labelHorizontalMargin = R.dimen.labelHorizontalMargin;
    public static final int spinnerSize = R.dimen.spinnerSize;
    public static final int tooltipWidth = R.dimen.tooltipWidth;
}
