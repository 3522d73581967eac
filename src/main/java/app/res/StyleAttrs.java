/*
 * Integer constants for style attributes and animations: four fixed literals, and four copied from
 * animation resource ids in R.
 */
package app.res;

public final class StyleAttrs {

    public static final int styleAttr_7f010019 = 0x7F010019;
    public static final int styleAttr_7f01001a = 0x7F01001A;
    public static final int styleAttr_7f01001d = 0x7F01001D;
    public static final int styleAttr_7f01001e = 0x7F01001E;
    public static final int closeEnter = R.anim.close_enter;
    public static final int closeExit = R.anim.close_exit;
    public static final int screenTransition = R.anim.screen_transition;
    public static final int shake = R.anim.shake;
}
