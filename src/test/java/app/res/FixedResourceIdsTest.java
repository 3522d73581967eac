package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numbers that the code names stand for the resources the build gives them. */
@RunWith(RobolectricTestRunner.class)
public class FixedResourceIdsTest {

    @Test
    public void numbersInTheCodeNameTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.gardafen.members:style/FingerprintDialog",
                context.getResources().getResourceName(LayoutRes.resourceId));
        assertEquals("com.gardafen.members:id/photo_index",
                context.getResources().getResourceName(IdRes.resourceIdFirst));

        // PinEntryScreen opens its fingerprint dialogs with this number as their theme
        TypedArray theme = context.getTheme().obtainStyledAttributes(LayoutRes.resourceId,
                new int[] {android.R.attr.windowIsFloating});
        assertTrue(theme.getBoolean(0, false));
        theme.recycle();
    }
}
