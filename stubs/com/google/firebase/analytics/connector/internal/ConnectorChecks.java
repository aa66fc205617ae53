package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the analytics connector's checks (Google's measurement service is not served by any
 * registry): which origins may log or listen, which events and parameters a connector may log.
 */
public final class ConnectorChecks {
    /** Origins the service keeps for itself. */
    private static final List<String> RESERVED_ORIGINS = Arrays.asList("auto", "app", "am");
    /** Events only the service itself logs. */
    private static final List<String> RESERVED_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");
    /** Parameters only the service itself sets. */
    private static final List<String> RESERVED_PARAMS = Arrays.asList("_r", "_dbg");
    /** Origins that may log a campaign event ("_cmp"). */
    private static final List<String> CAMPAIGN_ORIGINS = Arrays.asList("fcm", "fdl", "fiam");

    private ConnectorChecks() {
    }

    /** Whether the origin may log events and register a listener. */
    public static boolean isAllowedOrigin(String origin) {
        return origin != null && !origin.isEmpty() && !RESERVED_ORIGINS.contains(origin);
    }

    /** Whether the event may be logged by a connector: a name that is not reserved, no reserved parameter. */
    public static boolean isAllowedEvent(String name, Bundle params) {
        if (name == null || name.isEmpty() || RESERVED_EVENTS.contains(name)) {
            return false;
        }
        for (String param : RESERVED_PARAMS) {
            if (params.containsKey(param)) {
                return false;
            }
        }
        return true;
    }

    /** Whether this origin may log this event: campaign events only from the campaign origins. */
    public static boolean isAllowedEventForOrigin(String origin, String name, Bundle params) {
        return !"_cmp".equals(name) || CAMPAIGN_ORIGINS.contains(origin);
    }

    /** Completes the parameters: a campaign event names its source, a crash event ("_ae") of clx is sent at once. */
    public static void completeParams(String origin, String name, Bundle params) {
        if ("_cmp".equals(name)) {
            params.putString("_cis", origin + "_integration");
        }
        if ("clx".equals(origin) && "_ae".equals(name)) {
            params.putLong("_r", 1L);
        }
    }

    /** The extras a connector hands its listener: the event's name and parameters. */
    static Bundle extras(String name, Bundle params) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putBundle("params", params);
        return extras;
    }
}
