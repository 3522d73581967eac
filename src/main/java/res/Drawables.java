/*
 * Public constants for drawable resource ids, each named in camel case after its snake-case
 * resource, for example checkMark for check_mark.
 */
package res;

import com.gardafen.members.R;

public final class Drawables {
    public static final int buttonBackground = R.drawable.button_background;
    public static final int buttonFace = R.drawable.button_face;
    public static final int checkBackground = R.drawable.check_background;
    public static final int checkMark = R.drawable.check_mark;
    public static final int loveHeart = R.drawable.love_heart;
}
