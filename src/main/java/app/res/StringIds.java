/*
 * Holds ids of string resources, each field named exactly as its resource, among them the base_url
 * variants and pubnub_origin. Resources.getString resolves an id to text for the current
 * configuration.
 */
package app.res;

public final class StringIds {
    public static final int base_url = R.string.base_url;
    public static final int base_url_eu = R.string.base_url_eu;
    public static final int base_url_regional = R.string.base_url_regional;
    public static final int pubnub_origin = R.string.pubnub_origin;
    public static final int kinsaIntentAction = R.string.kinsaIntentAction;
    public static final int kinsaPackageName = R.string.kinsaPackageName;
    public static final int navBarDescription = R.string.navBarDescription;
    public static final int notificationTitle = R.string.notificationTitle;
    public static final int screenContainerDescription = R.string.screenContainerDescription;
    public static final int screenDescription = R.string.screenDescription;
}
