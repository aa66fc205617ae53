package com.google.firebase.analytics.connector.internal;

import app.analytics.AnalyticsBridge;

import measurement.AppMeasurementApi;

/**
 * Stand-in for the analytics connector of origin "fiam" (Google's measurement service is not served
 * by any registry): it hands the listener every event the service logs for that origin.
 */
public final class d_2 {
    public d_2(AppMeasurementApi api, AnalyticsBridge.EventListener listener) {
        api.registerListener("fiam", (id, origin, name, params) -> listener.onEvent(id, b_2.extras(name, params)));
    }
}
