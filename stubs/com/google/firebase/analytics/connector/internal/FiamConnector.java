package com.google.firebase.analytics.connector.internal;

import app.analytics.AnalyticsBridge;

import measurement.AppMeasurementApi;

/**
 * Stand-in for the analytics connector of origin "fiam" (Google's measurement service is not served
 * by any registry): it hands the listener every event the service logs for that origin.
 */
public final class FiamConnector {
    public FiamConnector(AppMeasurementApi api, AnalyticsBridge.EventListener listener) {
        api.registerListener("fiam", (id, origin, name, params) -> listener.onEvent(id, ConnectorChecks.extras(name, params)));
    }
}
