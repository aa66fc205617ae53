/*
 * Checks AnalyticsBridgeImpl under Robolectric. getInstance subscribes once and returns the same
 * bridge afterwards. registerListener gives each allowed origin at most one listener. logEvent
 * drops invalid events and hands valid ones to AppMeasurementApi and to the listener of their
 * origin. Listeners record what they hear as text in heard, so each test compares plain strings.
 */
package app.analytics;

import static org.junit.Assert.*;

import android.os.Bundle;
import appconfig.AnalyticsOptions;
import appconfig.DataCollectionEvents;
import java.util.ArrayList;
import java.util.List;
import measurement.AppMeasurementApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeImplTest {
    /**
     * JUnit makes a new test object for each test, so heard starts empty in each one.
     */
    private final List<String> heard = new ArrayList<>();

    private AnalyticsBridge.EventListener listener(String tag) {
        // Records, for example, "fiam 0 shown v": the tag, the id, the event name from "name" and
        // the value of "k" in the "params" bundle.
        return (id, extras) -> heard.add(tag + " " + id + " " + extras.getString("name")
                + " " + extras.getBundle("params").getString("k"));
    }

    private static Bundle params(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    @Test
    public void getInstanceRegistersOneListenerPerOriginAndLogs() {
        List<Class> subscribed = new ArrayList<>();
        // The lambda records each class the bridge subscribes to, instead of subscribing.
        AnalyticsBridge bridge = AnalyticsBridgeImpl.getInstance(new AnalyticsOptions(true),
                RuntimeEnvironment.getApplication(), (cls, executor, callback) -> subscribed.add(cls));
        assertEquals(List.of(DataCollectionEvents.class), subscribed);
        // Called again with other options, it must return the same bridge and subscribe nothing;
        // the fail() lambda ends the test if it subscribes.
        assertSame(bridge, AnalyticsBridgeImpl.getInstance(new AnalyticsOptions(null),
                RuntimeEnvironment.getApplication(), (cls, executor, callback) -> fail()));

        assertNotNull(bridge.registerListener("fiam", listener("fiam")));
        // The second listener for an origin gets null, and the first stays registered, so "second"
        // never appears in heard.
        assertNull(bridge.registerListener("fiam", listener("second")));
        assertNotNull(bridge.registerListener("clx", listener("clx")));
        bridge.logEvent("fiam", "shown", params("k", "v"));
        List<AppMeasurementApi.Event> events = ((AnalyticsBridgeImpl) bridge).appMeasurement.getEvents();
        assertEquals("shown", events.get(events.size() - 1).name);
        // Only the fiam listener heard the event, and the id it got equals the event's index in
        // getEvents.
        assertEquals(List.of("fiam " + (events.size() - 1) + " shown v"), heard);
    }

    @Test
    public void originsWithoutConnectorOrReservedGetNoListener() {
        // Built directly with its own AppMeasurementApi, without the getInstance singleton.
        AnalyticsBridgeImpl bridge = new AnalyticsBridgeImpl(new AppMeasurementApi(true));
        assertNull(bridge.registerListener("fcm", listener("fcm")));
        assertNull(bridge.registerListener("app", listener("app")));
        assertNull(bridge.registerListener("", listener("empty")));
        // A null listener throws even for an accepted origin, and no refused call leaves an entry
        // in listenerMap.
        assertThrows(NullPointerException.class, () -> bridge.registerListener("clx", null));
        assertTrue(bridge.listenerMap.isEmpty());
    }

    @Test
    public void invalidEventsAreDroppedAndValidOnesCompleted() {
        AppMeasurementApi api = new AppMeasurementApi(true);
        AnalyticsBridgeImpl bridge = new AnalyticsBridgeImpl(api);
        bridge.logEvent("app", "shown", null);           // reserved origin
        bridge.logEvent("fiam", "_e", null);             // reserved event
        bridge.logEvent("fiam", "shown", params("_r", "1")); // reserved parameter
        bridge.logEvent("clx", "_cmp", null);            // campaign from a non-campaign origin
        assertEquals(0, api.getEvents().size());

        bridge.logEvent("fiam", "_cmp", null);           // null params become an empty bundle, completed
        assertEquals(1, api.getEvents().size());
        // Completion adds a "_cis" parameter, here "fiam_integration" for the "fiam" origin.
        assertEquals("fiam_integration", api.getEvents().get(0).params.getString("_cis"));
    }
}
