package app.analytics;

import app.async.ImageCache;

import com.google.common.base.Preconditions;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.Y0_2;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;

import measurement.AppMeasurementApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import appconfig.AnalyticsOptions;
import appconfig.DataCollectionEvents;

public class AnalyticsBridgeImpl implements AnalyticsBridge {
   private static volatile AnalyticsBridge instance = null;
   final AppMeasurementApi appMeasurement;
   final Map listenerMap;

   AnalyticsBridgeImpl(AppMeasurementApi api) {
      Preconditions.checkNotNull(api);
      this.appMeasurement = api;
      this.listenerMap = new ConcurrentHashMap();
   }

   /**
    * Double-checked locking on the class with a volatile field makes sure only one instance is
    * ever built.
    */
   public static AnalyticsBridge getInstance(AnalyticsOptions options, Context context, ImageCache callbackDispatcher) {
      Preconditions.checkNotNull(options);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(callbackDispatcher);
      Preconditions.checkNotNull(context.getApplicationContext());
      if (instance == null) {
        Class lock = AnalyticsBridgeImpl.class;
        synchronized(lock) {
           if (instance == null) {
              // The bundle carries the data collection default only when the options set it
              // explicitly.
              Bundle bundle = new Bundle(1);
              if (options.isDataCollectionDefaultEnabledSet()) {
                  callbackDispatcher.execute(DataCollectionEvents.class, Runnable::run, event -> {
                     throw null;
                  });
                 bundle.putBoolean("dataCollectionDefaultEnabled", options.isDataCollectionDefaultEnabled());
              }

              instance = new AnalyticsBridgeImpl(Y0_2.q(context, (String)null, (String)null, (String)null, bundle).n());
           }
        }
      }

      return instance;
   }

   private final boolean hasListener(String origin) {
      boolean result;
      // An empty origin never counts as registered.
      if (!origin.isEmpty() && this.listenerMap.containsKey(origin) && this.listenerMap.get(origin) != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public AnalyticsBridge.ConnectorHandle registerListener(String origin, EventListener listener) {
      Preconditions.checkNotNull(listener);
      if (!b_2.f(origin)) {
         return null;
      } else if (this.hasListener(origin)) {
         return null;
      } else {
         AppMeasurementApi api = this.appMeasurement;
         Object connector;
         if ("fiam".equals(origin)) {
            connector = new d_2(api, listener);
         } else if ("clx".equals(origin)) {
            connector = new f_2(api, listener);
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
      // A null params bundle is replaced with an empty one, so the checks below never see null.
      if (params == null) {
         bundle = new Bundle();
      }

      // The event is dropped without notice if any of the three checks fails.
      if (!b_2.f(origin)) {
         return;
      } else if (!b_2.d(name, bundle)) {
         return;
      } else if (!b_2.c(origin, name, bundle)) {
         return;
      } else {
         b_2.b(origin, name, bundle);
         this.appMeasurement.logEvent(origin, name, bundle);
      }
   }
}
