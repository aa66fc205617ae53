package delegates;

/**
 * The delegate a ThrowableSuppressor creates.
 */
public interface ThrowableDelegate {
}
