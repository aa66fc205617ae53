/*
 * Stores string configuration pairs and a table of operator details keyed by nick. autoConfig has
 * to run after the Operator entries are put for the operator table to be filled. The getters
 * answer with an empty string or false for anything absent.
 */
package net.calrinex.liveoperator.peer.data;

import java.util.Hashtable;

public class LOConfig {

    public static final String OPT_APP_HOST = "hostManagement";
    public static final String OPT_APP_RA = "shareApplication";
    public static final String OPT_APP_RA_CONTROL = "RemoteControlPermission";

    private Hashtable<String, OprInfo> oprData;
    private Hashtable<String, String> config;

    public LOConfig() {

        this.oprData = new Hashtable<String, OprInfo>();
        this.config = new Hashtable<String, String>();

        // Default config for RA auto start
        this.put("RA_AutoStart", "1");
    }

    public void autoConfig() {

        try {

            // A missing or non-numeric OperatorNum throws NumberFormatException, which the catch
            // swallows, so operators added before the failure stay.
            int oprNum = Integer.valueOf(this.config.get("OperatorNum"));

            // Operators are indexed from 0: OperatorNum 2 reads OperatorNick0 and OperatorNick1,
            // and a repeated nick replaces the earlier entry.
            for (int i = 0; i < oprNum; i++) {

                OprInfo opr = new OprInfo();

                opr.imageUrl = this.config.get("OperatorAvatar" + i);
                opr.firstname = this.config.get("OperatorFirstname" + i);
                opr.lastname = this.config.get("OperatorLastname" + i);

                // Hashtable rejects null keys, so a missing OperatorNick entry throws
                // NullPointerException, which the catch does not handle.
                this.oprData.put(this.config.get("OperatorNick" + i), opr);
            }

        }
        catch (NumberFormatException e) {}

    }

    public String get(String key) {

        String value = this.config.get(key);

        return (value == null) ? "" : value;
    }

    public String getOperatorFirstname(String opr) {

        OprInfo info = this.oprData.get(opr);
        // Unknown nicks give an empty string, but a known operator whose key was absent gives
        // null.
        return (info != null) ? info.firstname : "";
    }

    public String getOperatorImageUrl(String opr) {

        OprInfo info = this.oprData.get(opr);
        return (info != null) ? info.imageUrl : "";
    }

    public String getOperatorLastname(String opr) {

        OprInfo info = this.oprData.get(opr);
        return (info != null) ? info.lastname : "";
    }

    public boolean hasEnabled(String opt) {

        String value = this.config.get(opt);

        if (value == null) {
            return false;
        }

        // Only an exact 1 counts; values such as true or 1 with spaces give false.
        return value.equals("1");
    }

    /**
     * Only "LiveLet" and "WelleDex" are mapped; any other name returns false.
     */
    public boolean hasPermission(String permission) {

        if (permission == null) {
            return false;
        }

        String value = null;

        if (permission.equals("LiveLet")) {
            value = this.config.get("AllowLiveLet");
        }
        else if (permission.equals("WelleDex")) {
            value = this.config.get("AllowWelleDex");
        }

        return ((value != null) && (value.equals("1")));
    }

    /**
     * Hashtable rejects null keys and values, so either one being null throws
     * NullPointerException.
     */
    public void put(String key, String value) {
        this.config.put(key, value);
    }

    private class OprInfo {

        public String firstname;
        public String imageUrl;
        public String lastname;

    }

}
