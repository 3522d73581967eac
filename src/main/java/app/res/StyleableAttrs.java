/*
 * Attribute id arrays with index constants: indexes 0 to 6 match the seven entries of
 * attributeIds, and defaultIndex 0 matches the single entry of extraAttributeIds.
 */
package app.res;

public final class StyleableAttrs {

    public static final int[] attributeIds = {
        0x010100D4, 0x7F03022F, 0x7F030230, 0x7F030231, 0x7F030232, 0x7F030233, 0x7F03023B
    };

    public static final int indexFirst = 0x00000000;

    public static final int indexSecond = 0x00000001;

    public static final int indexThird = 0x00000002;

    public static final int indexFourth = 0x00000003;

    public static final int indexFifth = 0x00000004;

    public static final int indexSixth = 0x00000005;

    public static final int indexSeventh = 0x00000006;

    public static final int[] extraAttributeIds = {
        0x7F03023D
    };

    public static final int defaultIndex = 0x00000000;

}
