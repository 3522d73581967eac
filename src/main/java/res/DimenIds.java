/*
 * Public constants that alias dimension resource ids from the app's R class. Each holds an id, not
 * a size, so it must be resolved through Resources to get pixels.
 */
package res;

import com.gardafen.members.R;

public final class DimenIds {
    public static final int lineHeight = R.dimen.lineHeight;
    public static final int borderWidth = R.dimen.borderWidth;
    public static final int chatTextHorizontalMargin = R.dimen.chatTextHorizontalMargin;
    public static final int chatTextVerticalMargin = R.dimen.chatTextVerticalMargin;
    public static final int lastOptionBottomMargin = R.dimen.lastOptionBottomMargin;
    public static final int sideMargin = R.dimen.sideMargin;
    public static final int spinnerSize = R.dimen.spinnerSize;
}
