package delegates;

/**
 * The delegate of the base ThrowableSuppressor.
 */
public class ThrowableDelegateImpl implements ThrowableDelegate {
}
