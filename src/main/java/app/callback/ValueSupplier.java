/*
 * Declares a supplier that returns an untyped Object from get.
 */
package app.callback;

public interface ValueSupplier {
    Object get();
}
