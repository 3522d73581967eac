/*
 * Checks that Dimension.parse sorts each kind of size text into its DimensionType and returns null
 * for any text it cannot read.
 */
package app.fieldfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A field's width and height, as the screen JSON gives them (ActionParser reads them through parse). */
public class DimensionTest {

    @Test
    public void parsesEachKindOfSize() {
        assertEquals(DimensionType.CONTENT, Dimension.parse("content").getType());
        assertEquals(DimensionType.PARENT, Dimension.parse("parent").getType());

        // A trailing percent sign gives PERCENT, with the number before it as the value: "50%"
        // gives 50.
        Dimension half = Dimension.parse("50%");
        assertEquals(DimensionType.PERCENT, half.getType());
        assertEquals(50f, half.getValue(), 0f);

        // A bare number gives DP, and format gives back the same text.
        Dimension fixed = Dimension.parse("12");
        assertEquals(DimensionType.DP, fixed.getType());
        assertEquals("12", fixed.format());
    }

    @Test
    public void sizesThatDoNotParseGiveNull() {
        assertNull(Dimension.parse(""));
        assertNull(Dimension.parse("wide"));
        assertNull(Dimension.parse("x%"));
    }
}
