package res;

import com.gardafen.members.R;

public final class Drawables {
    public static final int buttonBackground = R.drawable.button_background;
    public static final int buttonFace = R.drawable.button_face;
}
