/*
 * Public aliases for dimension resource ids from R. Each constant is an id that must be resolved
 * through Resources, for example with getDimensionPixelSize, before it can be used as a size. The
 * constants share only their source: each points at its own resource of the same name.
 */
package res;

import com.gardafen.members.R;

public final class DimenRes {
    public static final int actionPadding = R.dimen.actionPadding;
    public static final int bottomDividerMargin = R.dimen.bottomDividerMargin;
    /**
     * The same resource id as Dimens.dividerHeight, so changing that resource changes both.
     */
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int errorIconContainerWidth = R.dimen.errorIconContainerWidth;
    public static final int fieldBottomMargin = R.dimen.fieldBottomMargin;
    public static final int fieldSideMargin = R.dimen.fieldSideMargin;
    public static final int imageFieldBottomMargin = R.dimen.imageFieldBottomMargin;
    public static final int itemDividerMargin = R.dimen.itemDividerMargin;
    public static final int labelMinHeight = R.dimen.labelMinHeight;
    public static final int labelPadding = R.dimen.labelPadding;
    public static final int lastFieldBottomMargin = R.dimen.lastFieldBottomMargin;
    public static final int listBottomMargin = R.dimen.listBottomMargin;
    public static final int listItemSpacing = R.dimen.listItemSpacing;
    public static final int pageDotSize = R.dimen.pageDotSize;
    public static final int pageDotSpacing = R.dimen.pageDotSpacing;
    public static final int segmentBottomMargin = R.dimen.segmentBottomMargin;
    public static final int sendButtonPadding = R.dimen.sendButtonPadding;
    public static final int sideContentMargin = R.dimen.sideContentMargin;
    public static final int switchMargin = R.dimen.switchMargin;
    public static final int textFieldBottomMargin = R.dimen.textFieldBottomMargin;
    public static final int titleBottomMargin = R.dimen.titleBottomMargin;
}
