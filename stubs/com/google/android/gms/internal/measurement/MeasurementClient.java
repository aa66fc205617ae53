package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.AppMeasurementApi;

/**
 * Stand-in for the client of Google's measurement service (not served by any registry): it makes
 * the one in-memory service of the process, with the data collection default of its options
 * (on when the options do not set it).
 */
public class MeasurementClient {
    private static MeasurementClient instance;

    private final AppMeasurementApi api;

    private MeasurementClient(Bundle options) {
        api = new AppMeasurementApi(options.getBoolean("dataCollectionDefaultEnabled", true));
    }

    /** The three strings name a service elsewhere than the default one; the stand-in has only the default. */
    public static synchronized MeasurementClient getInstance(Context context, String origin, String name, String appId, Bundle options) {
        if (instance == null) {
            instance = new MeasurementClient(options);
        }
        return instance;
    }

    public AppMeasurementApi getApi() {
        return api;
    }
}
