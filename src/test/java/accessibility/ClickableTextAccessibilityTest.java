/*
 * Robolectric tests that install ClickableTextAccessibility on a plain TextView and check the
 * accessibility node info it produces. A view with a click listener, and a delegate built with a
 * lambda that returns true, must report its text as the content description, "button" as its role
 * and the double-tap hint, and the Button class name. A view built with the one-argument delegate
 * must leave the description, role and hint unset. The expected strings are compared exactly, so a
 * change to the role or hint wording must be made here as well.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a text that can be tapped tells accessibility services (TDTextView and TableRow install it). */
@RunWith(RobolectricTestRunner.class)
public class ClickableTextAccessibilityTest {

    /**
     * Fills a fresh node the way the platform does when an accessibility service asks about the
     * view, so the delegate's changes are what the test observes.
     */
    private static AccessibilityNodeInfoCompat describe(TextView view) {
        AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain();
        ViewCompat.onInitializeAccessibilityNodeInfo(view, info);
        return info;
    }

    @Test
    public void aTappableTextReadsAsAButton() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Terms of use");
        view.setOnClickListener(v -> { });
        // The button expectations below rest on both the click listener above and this lambda
        // returning true.
        ViewCompat.setAccessibilityDelegate(view, new ClickableTextAccessibility(view, () -> true));

        AccessibilityNodeInfoCompat info = describe(view);
        assertEquals("Terms of use", info.getContentDescription());
        assertEquals("button", info.getRoleDescription());
        assertEquals("Double tap to activate.", info.getHintText());
        // Services read the class name to announce the kind of control, so reporting Button's
        // makes the text sound like a button.
        assertEquals(Button.class.getName(), info.getClassName());
    }

    @Test
    public void aPlainTextKeepsItsOwnDescription() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Welcome");
        ViewCompat.setAccessibilityDelegate(view, new ClickableTextAccessibility(view));

        AccessibilityNodeInfoCompat info = describe(view);
        // Null rather than "Welcome": the delegate adds no description, so services fall back to
        // the view's own text.
        assertNull(info.getContentDescription());
        assertNull(info.getRoleDescription());
        assertNull(info.getHintText());
    }
}
