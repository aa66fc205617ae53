package appconfig;

/**
 * The analytics options of the app: the data collection default, when the app sets one.
 */
public class AnalyticsOptions {
    private final Boolean dataCollectionDefaultEnabled;

    /**
     * @param dataCollectionDefaultEnabled the default, or null when the app leaves it to the service
     */
    public AnalyticsOptions(Boolean dataCollectionDefaultEnabled) {
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDataCollectionDefaultEnabledSet() {
        // Use this to tell an unset default from a default of false.
        return dataCollectionDefaultEnabled != null;
    }

    public boolean isDataCollectionDefaultEnabled() {
        // An unset default reads as false here.
        return dataCollectionDefaultEnabled != null && dataCollectionDefaultEnabled;
    }
}
