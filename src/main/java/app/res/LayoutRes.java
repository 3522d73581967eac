/*
 * Holds one fixed integer resource id as a compile-time constant.
 */
package app.res;

public final class LayoutRes {

    public static final int resourceId = 0x7F0F016A;

}
