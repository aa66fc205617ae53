package app.welledex;

/**
 * The build settings handed to the crash reporter, which reads these static fields by reflection
 * into each report (the role of a generated BuildConfig class).
 */
public final class CrashReportConfig {
    /**
     * Java inlines these constants into classes compiled against them, so those classes must be
     * rebuilt after a change; reflection always reads the values here.
     */
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.calrinex.liveoperator";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 220001;
    public static final String VERSION_NAME = "22.00.01";

    private CrashReportConfig() {
    }
}
