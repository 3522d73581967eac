/*
 * A further set of dimension resource ids, one field per resource under the same name. The fields
 * hold ids, not sizes; Resources.getDimension turns an id into a pixel value for the current
 * screen.
 */
package app.res;

public final class DimenRes {
    public static final int blurHeaderHeight = R.dimen.blurHeaderHeight;
    public static final int borderWidth = R.dimen.borderWidth;
    public static final int buttonHorizontalMargin = R.dimen.buttonHorizontalMargin;
    public static final int buttonLabelMargin = R.dimen.buttonLabelMargin;
    public static final int buttonSlideOffset = R.dimen.buttonSlideOffset;
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int floatingButtonHeight = R.dimen.floatingButtonHeight;
    public static final int sidePadding = R.dimen.sidePadding;
    public static final int toolbarHeight = R.dimen.toolbarHeight;
}
