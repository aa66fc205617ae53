/*
 * Implements the analytics bridge as a lazily created, process-wide singleton over a measurement
 * API. getInstance builds it once and passes a data-collection flag in a bundle when the options
 * set one; later calls return the same object whatever arguments they bring. registerListener
 * wraps a listener in a connector chosen by origin and records it in a shared map. logEvent passes
 * an event to the measurement API only after the origin check, the event check and the
 * origin-specific check all accept it.
 */
package app.analytics;

import app.async.ImageCache;

import com.google.common.base.Preconditions;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;
import com.google.firebase.analytics.connector.internal.ClxConnector;
import com.google.firebase.analytics.connector.internal.ConnectorChecks;
import com.google.firebase.analytics.connector.internal.FiamConnector;

import measurement.AppMeasurementApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import appconfig.AnalyticsOptions;
import appconfig.DataCollectionEvents;

public class AnalyticsBridgeImpl implements AnalyticsBridge {
   /**
    * Volatile, so a thread that skips the lock on the first null check still sees a fully built
    * instance.
    */
   private static volatile AnalyticsBridge instance = null;
   final AppMeasurementApi appMeasurement;
   /**
    * Maps each origin to its connector, with at most one entry per origin; registerListener checks
    * it before adding a new entry.
    */
   final Map listenerMap;

   AnalyticsBridgeImpl(AppMeasurementApi api) {
      Preconditions.checkNotNull(api);
      this.appMeasurement = api;
      this.listenerMap = new ConcurrentHashMap();
   }

   public static AnalyticsBridge getInstance(AnalyticsOptions options, Context context, ImageCache callbackDispatcher) {
      Preconditions.checkNotNull(options);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(callbackDispatcher);
      Preconditions.checkNotNull(context.getApplicationContext());
      if (instance == null) {
        synchronized(AnalyticsBridgeImpl.class) {
           // Checked again under the lock, so callers that race on first use create only one
           // instance.
           if (instance == null) {
              Bundle bundle = new Bundle(1);
              // The flag goes into the bundle only when the options set it explicitly; otherwise
              // the bundle stays empty.
              if (options.isDataCollectionDefaultEnabledSet()) {
                  callbackDispatcher.execute(DataCollectionEvents.class, Runnable::run, event -> {
                     throw null;
                  });
                 bundle.putBoolean("dataCollectionDefaultEnabled", options.isDataCollectionDefaultEnabled());
              }

              instance = new AnalyticsBridgeImpl(MeasurementClient.getInstance(context, null, null, null, bundle).getApi());
           }
        }
      }

      return instance;
   }

   private final boolean hasListener(String origin) {
      // An empty origin never counts as registered.
      return !origin.isEmpty() && this.listenerMap.containsKey(origin) && this.listenerMap.get(origin) != null;
   }

   @Override
   public AnalyticsBridge.ConnectorHandle registerListener(String origin, EventListener listener) {
      Preconditions.checkNotNull(listener);
      if (!ConnectorChecks.isAllowedOrigin(origin)) {
         return null;
      } else if (this.hasListener(origin)) {
         return null;
      } else {
         AppMeasurementApi api = this.appMeasurement;
         Object connector;
         // Only "fiam" and "clx" get connectors; any other allowed origin ends with a null handle
         // and no map entry.
         if ("fiam".equals(origin)) {
            connector = new FiamConnector(api, listener);
         } else if ("clx".equals(origin)) {
            connector = new ClxConnector(api, listener);
         } else {
            connector = null;
         }

         if (connector != null) {
            this.listenerMap.put(origin, connector);
            return new AnalyticsBridge.ConnectorHandle() {
            };
         } else {
            return null;
         }
      }
   }

   @Override
   public void logEvent(String origin, String name, Bundle params) {
      Bundle bundle = params;
      // A null bundle becomes an empty one, so the checks and the measurement call always receive
      // a bundle.
      if (params == null) {
         bundle = new Bundle();
      }

      // If any of the three checks fails, the event is dropped without notice.
      if (!ConnectorChecks.isAllowedOrigin(origin)) {
         return;
      } else if (!ConnectorChecks.isAllowedEvent(name, bundle)) {
         return;
      } else if (!ConnectorChecks.isAllowedEventForOrigin(origin, name, bundle)) {
         return;
      } else {
         // The bundle goes to completeParams before logging, so any changes it makes reach the
         // measurement API.
         ConnectorChecks.completeParams(origin, name, bundle);
         this.appMeasurement.logEvent(origin, name, bundle);
      }
   }
}
