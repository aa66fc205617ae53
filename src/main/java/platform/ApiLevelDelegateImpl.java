package platform;

import delegates.ThrowableDelegate;

/**
 * The delegate ApiLevelDelegate creates on API level 34 and newer.
 */
public class ApiLevelDelegateImpl implements ThrowableDelegate {
}
