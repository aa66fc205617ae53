/*
 * Tests of ThrowableSuppressor: createDelegate returns a plain ThrowableDelegateImpl, a null
 * throwable in either argument throws NullPointerException, and a failure inside the reflective
 * suppression call comes out as the InvocationTargetException itself, not as its cause.
 */
package app.throwables;

import static org.junit.Assert.*;

import delegates.ThrowableDelegateImpl;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

public class ThrowableSuppressorTest {
    private final ThrowableSuppressor suppressor = new ThrowableSuppressor();

    @Test
    public void baseDelegateAndNullArgumentsRefused() {
        assertEquals(ThrowableDelegateImpl.class, suppressor.createDelegate().getClass());
        assertThrows(NullPointerException.class, () -> suppressor.suppress(null, new Exception()));
        assertThrows(NullPointerException.class, () -> suppressor.suppress(new Exception(), null));
    }

    @Test
    public void failureOfTheReflectiveCallIsRethrownAsIs() {
        Exception self = new Exception();
        // The same exception passed twice makes Throwable.addSuppressed refuse self-suppression
        // with IllegalArgumentException. That exception arrives wrapped, and the self exception
        // ends with no suppressed entries.
        Throwable thrown = assertThrows(Throwable.class, () -> suppressor.suppress(self, self));
        assertEquals(InvocationTargetException.class, thrown.getClass());
        assertTrue(thrown.getCause() instanceof IllegalArgumentException); // self-suppression
        assertEquals(0, self.getSuppressed().length);
    }
}
