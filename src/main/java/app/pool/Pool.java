package app.pool;

/**
 * Lends objects out and takes them back for reuse.
 */
public interface Pool<T> {
    /**
     * The caller hands the handle back with release once done with it.
     */
    Pooled<T> acquire();

    void release(Pooled<T> pooled);

    /**
     * One lent object; valid until it is released.
     */
    interface Pooled<T> {
        T get();
    }
}
