/*
 * Public constants for five dimension resource ids. dividerHeight here is the same id as
 * DimenRes.dividerHeight.
 */
package res;

import com.gardafen.members.R;

public final class Dimens {
    public static final int barButtonPadding = R.dimen.barButtonPadding;
    public static final int chatBubbleBottomMargin = R.dimen.chatBubbleBottomMargin;
    public static final int checkSize = R.dimen.checkSize;
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int separatorWidth = R.dimen.separatorWidth;
}
