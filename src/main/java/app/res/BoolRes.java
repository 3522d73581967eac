/*
 * Gives other code the ids of boolean resources as int fields, for lookups such as
 * Resources.getBoolean. Each field has exactly the name of its resource, so renaming a resource
 * means renaming its field here too.
 */
package app.res;

public final class BoolRes {
    public static final int certificate_pinning = R.bool.certificate_pinning;
    public static final int debugFlag = R.bool.debugFlag;
    public static final int demo_mode_disabled = R.bool.demo_mode_disabled;
    public static final int hideDebugOptions = R.bool.hideDebugOptions;
    public static final int is_tablet = R.bool.is_tablet;
    public static final int loginCallbackEnabled = R.bool.loginCallbackEnabled;
    public static final int logoTouchDisabled = R.bool.logoTouchDisabled;
    public static final int refreshLocalizer = R.bool.refreshLocalizer;
    public static final int root_check_enabled = R.bool.root_check_enabled;
    public static final int short_timeouts = R.bool.short_timeouts;
    public static final int tokenRefreshEnabled = R.bool.tokenRefreshEnabled;
    public static final int providerTerminology = R.bool.providerTerminology;
}
