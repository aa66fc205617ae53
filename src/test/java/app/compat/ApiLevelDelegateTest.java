/*
 * Checks that ApiLevelDelegate attaches one exception to another as suppressed and, at the SDK
 * level Robolectric runs this test on, creates the platform ApiLevelDelegateImpl.
 */
package app.compat;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import platform.ApiLevelDelegateImpl;

@RunWith(RobolectricTestRunner.class)
public class ApiLevelDelegateTest {
    @Test
    public void suppressesAndPicksTheNewDelegateOnApi35() {
        ApiLevelDelegate delegate = new ApiLevelDelegate();
        Exception cause = new Exception("cause"), other = new Exception("other");
        delegate.suppress(cause, other);
        // getSuppressed must hold exactly the one added exception, so a missing or second entry
        // fails the array comparison.
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
        assertTrue(delegate.createDelegate() instanceof ApiLevelDelegateImpl);
    }
}
