/*
 * Declares a callback whose dispatch takes a ValueCallback, which in turn accepts a ValueSupplier.
 */
package app.callback;

public interface ResultCallback {

    void dispatch(ValueCallback valueCallback);

    interface ValueCallback {
        void accept(ValueSupplier supplier);
    }

}
