/*
 * Wraps a javax.inject Provider so that the first result its delegate produces is cached and
 * returned by every later get. get reads the volatile instance without a lock and locks only while
 * it still holds the UNINITIALIZED sentinel; the second check inside the lock stops two threads
 * that both saw the sentinel from each calling the delegate.
 */
package app.di;

import com.google.common.base.Preconditions;
import javax.inject.Provider;

/**
 * Provider that creates its instance once, using double-checked locking.
 */
public final class DoubleCheck implements Provider {
    /**
     * Sentinel for no cached value yet; it is private, so no delegate can return it.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider delegate;

    private DoubleCheck(Provider delegate) {
        this.delegate = delegate;
    }

    /**
     * Wrapping an existing DoubleCheck returns it unchanged, so nothing gets a second layer.
     */
    public static Provider wrap(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck(delegate);
    }

    /**
     * Passes newInstance through unless a value is already cached and differs from it, which
     * happens when delegate.get re-entered get on the same thread and stored another result.
     */
    public static Object reentrantCheck(Object currentInstance, Object newInstance) {
        if (currentInstance != UNINITIALIZED && currentInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular " +
                "dependency.");
        }
        return newInstance;
    }

    @Override
    public Object get() {
        Object object = instance;

        if (object == UNINITIALIZED) {
            synchronized (this) {
                object = instance;
                if (object == UNINITIALIZED) {
                    object = delegate.get();
                    // Re-reads instance instead of using the local copy, because a reentrant call
                    // inside delegate.get may have set it.
                    instance = reentrantCheck(instance, object);
                    // Dropping the delegate lets it be garbage collected; once instance is set it
                    // is never called again.
                    delegate = null;
                }
            }
        }
        return object;
    }
}
