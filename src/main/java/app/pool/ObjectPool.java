package app.pool;

import java.util.ArrayDeque;

/**
 * Pool that hands out released objects again and creates a new one only when none is free.
 */
public abstract class ObjectPool<T> implements Pool<T> {
    private final ArrayDeque<Pooled<T>> free = new ArrayDeque<>();

    protected abstract T create();

    @Override
    public synchronized Pooled<T> acquire() {
        // push and poll both work at the head, so the most recently released object is handed out
        // first.
        Pooled<T> pooled = free.poll();
        if (pooled != null) {
            return pooled;
        }
        final T object = create();
        return new Pooled<T>() {
            @Override
            public T get() {
                return object;
            }
        };
    }

    @Override
    public synchronized void release(Pooled<T> pooled) {
        // Whatever is pushed is kept, so each handle should be released once and only to the pool
        // it came from.
        free.push(pooled);
    }
}
