/*
 * Declares how events are sent to analytics from an origin, and how one event listener is
 * registered per origin.
 */
package app.analytics;

import android.os.Bundle;

public interface AnalyticsBridge {
    ConnectorHandle registerListener(String origin, EventListener listener);

    void logEvent(String origin, String name, Bundle params);

    public interface ConnectorHandle {
    }

    public interface EventListener {
        void onEvent(int id, Bundle extras);
    }
}
