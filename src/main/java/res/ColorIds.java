/*
 * Public constant that aliases the optionText color resource id.
 */
package res;

import com.gardafen.members.R;

public final class ColorIds {
    public static final int optionText = R.color.optionText;
}
