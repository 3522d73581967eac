/*
 * Public constants that alias the optionText and separator color resource ids.
 */
package res;

import com.gardafen.members.R;

public final class Colors {
    public static final int optionText = R.color.optionText;
    public static final int separator = R.color.separator;
}
