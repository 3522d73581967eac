/*
 * Resource id constants, two literal and one copied from R.
 */
package app.res;

public final class IdRes {
    public static final int resourceIdFirst = 0x7F090005;
    public static final int resourceIdSecond = 0x7F090006;
    public static final int piwikSiteId = R.integer.piwikSiteId;
}
