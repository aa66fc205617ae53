package appconfig;

/**
 * The event type published when the data collection default changes; AnalyticsBridgeImpl
 * subscribes to it through the callback dispatcher.
 */
public final class DataCollectionEvents {
}
