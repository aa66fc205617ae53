/*
 * Tests DoubleCheck.wrap, which turns a Provider into one that calls its delegate at most once and
 * then returns the first result, null included. The tests cover caching, rewrapping an already
 * wrapped provider, and refusing a null delegate. They also cover eight threads racing on a slow
 * delegate, and a delegate that calls its own wrapper: returning the same object is accepted, a
 * different one throws.
 */
package app.di;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Provider;
import org.junit.Test;

public class DoubleCheckTest {

    @Test
    public void createsOnceAndCaches() {
        AtomicInteger calls = new AtomicInteger();
        Provider p = DoubleCheck.wrap(() -> { calls.incrementAndGet(); return new Object(); });
        Object first = p.get();
        assertSame(first, p.get());
        assertEquals(1, calls.get());
        // Wrapping an already wrapped provider gives the same provider back instead of adding a
        // second layer.
        assertSame(p, DoubleCheck.wrap(p));
    }

    @Test
    public void nullResultIsCachedAndNullDelegateRefused() {
        AtomicInteger calls = new AtomicInteger();
        Provider p = DoubleCheck.wrap(() -> { calls.incrementAndGet(); return null; });
        assertNull(p.get());
        assertNull(p.get());
        // A null result is cached as well, so the delegate runs once rather than on every get.
        assertEquals(1, calls.get());
        assertThrows(NullPointerException.class, () -> DoubleCheck.wrap(null));
    }

    @Test
    public void concurrentGetsCreateOneInstance() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Provider p = DoubleCheck.wrap(() -> {
            calls.incrementAndGet();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return new Object();
        });
        // The latch releases all eight threads together so their get calls overlap during the
        // delegate's 50 ms sleep.
        CountDownLatch start = new CountDownLatch(1);
        List<Object> seen = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Thread t = new Thread(() -> {
                Object o;
                try { start.await(); o = p.get(); } catch (Throwable e) { o = e; } // uncaught would end the VM
                synchronized (seen) { seen.add(o); }
            });
            t.start();
            threads.add(t);
        }
        start.countDown();
        for (Thread t : threads) t.join();
        assertEquals(1, calls.get());
        assertEquals(8, seen.size());
        for (Object o : seen) assertSame(seen.get(0), o);
    }

    @Test
    public void recursiveGetMustReturnTheSameInstance() {
        Object shared = new Object();
        Provider[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        // On its first call the delegate recurses into its own wrapper, whose inner call returns
        // shared; the outer call then returns shared too, and that match is accepted.
        self[0] = DoubleCheck.wrap(() -> depth.getAndIncrement() == 0 ? self[0].get() : shared);
        assertSame(shared, self[0].get());

        AtomicInteger otherDepth = new AtomicInteger();
        Provider[] other = new Provider[1];
        other[0] = DoubleCheck.wrap(() -> {
            // Here the inner call produces one new object and the outer call returns another, so
            // the two results differ and get throws with a message about the cycle.
            if (otherDepth.getAndIncrement() == 0) other[0].get();
            return new Object();
        });
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> other[0].get());
        assertTrue(e.getMessage().contains("circular"));
    }
}
