/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection, and creates the default throwable delegate. The reflective methods are looked up
 * once, when the nested holder class is first used. Where no such method exists, suppress does
 * nothing. Any exception raised along the way is rethrown unwrapped.
 */
package app.throwables;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import delegates.ThrowableDelegate;
import delegates.ThrowableDelegateImpl;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor {
    /**
     * The exception is added to cause, so cause is the throwable that keeps it.
     */
    public void suppress(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = SuppressMethods.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // Failures here reach the caller exactly as thrown, including Kotlin null-check
            // errors; an exception from addSuppressed itself arrives wrapped in the
            // InvocationTargetException that reflection creates.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Subclasses override this to supply other delegates.
     */
    public ThrowableDelegate createDelegate() {
        return new ThrowableDelegateImpl();
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holder class whose static initialiser runs on first access, so the method search happens
     * once and its result is shared by all callers.
     */
    private static final class SuppressMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final SuppressMethods INSTANCE = new SuppressMethods();

        static {
            Method method;
            // getMethods returns public methods only, inherited ones included.
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = methods[i];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // An addSuppressed method is accepted only when its one parameter is
                    // Throwable; single throws if the array does not hold exactly one type.
                    if (Intrinsics.areEqual(ArraysKt.single(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            // Null when no match is found, which turns suppress into a no-op.
            addSuppressedMethod = method;
            int count = methods.length;
            int j = 0;
            while (true) {
                if (j >= count) {
                    method = null;
                    break;
                }
                method = methods[j];
                // Matched by name alone, with no parameter check.
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    break;
                }
                j++;
            }
            getSuppressedMethod = method;
        }
    }
}
