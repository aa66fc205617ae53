/*
 * Holds remote-session settings: the proxy address and credentials plus session options. init
 * parses newline-separated key=value text into a table and sets the proxy fields and company-level
 * options from it, keeping the defaults for missing or non-numeric numbers. The getOpt methods
 * turn options into strings, preferring a per-user value when it is not -1 and otherwise using the
 * company value.
 */
package net.calrinex.liveoperator.peer.data;

import android.util.Log;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class RAConfig {
    
    private static final String TAG = "RAConfig";

    /**
     * The polling values are powers of two, so they can be ORed.
     */
    public static final int POLL_FULLSCREEN = 4;
    public static final int POLL_ONEVENTONLY = 16;
    public static final int POLL_UNDERCURSOR = 1;
    public static final int POLL_CONSOLEONLY = 8;
    public static final int POLL_FOREGROUND = 2;

    public static final int OPT_COLORS_2 = 1;
    public static final int OPT_COLORS_8 = 3;
    public static final int OPT_COLORS_4 = 2;
    public static final int OPT_COLORS_64 = 4;
    public static final int OPT_COLORS_65536 = 16;
    public static final int OPT_COLORS_256 = 8;

    private String socksIp;
    private int socksPort = 443;
    private String socksLogin = "";
    private String socksPwd = "";
    private int socksType = 3;

    private final String socksApplicationData = "RA.A";
    public static final int OPT_COLORS_FULL = 100;

    public String getSocksApplicationData() {
        return socksApplicationData;
    }

    private int companyHandshaking = 1;
    private int companyColor = OPT_COLORS_256;
    private int companyAutoscaling = 0;
    private int companyBackground = 0;
    private int companyUse443 = 0;
    private int companyUseP2P = 0;
    /**
     * The default is 8 | 4 = 12, and init uses the same default when Polling is missing.
     */
    private int companyPolling = POLL_CONSOLEONLY | POLL_FULLSCREEN;

    private int recharge = 0;

    /**
     * -1 means there is no per-user choice, so the getters fall back to the matching company
     * value.
     */
    private int handshaking = -1;
    private int color = -1;
    private int autoscaling = -1;
    private int background = -1;
    private int use443 = -1;
    private int useP2P = -1;

    private Hashtable<String, String> config;

    public RAConfig(String login, String pwd) {

        config = new Hashtable<String, String>();

        this.socksLogin = login;
        this.socksPwd = pwd;
    }

    /**
     * A null string and non-numeric text, including text with surrounding spaces, both make
     * parseInt throw NumberFormatException, so both give def.
     */
    private int getInt(String txt, int def) {

        try {
            return Integer.parseInt(txt);
        }
        catch (NumberFormatException e) {
            return def;
        }

    }

    public String getOptDisablebg() {

        int bg = (background != -1) ? background : companyBackground;
        // Inverts the setting: background 1 gives 0, and any other value, such as 0 or 2, gives 1.
        return String.valueOf(((bg == 1) ? 0 : 1));
    }

    public String getOptHandshaking() {

        int shake = (handshaking != -1) ? handshaking : companyHandshaking;
        return String.valueOf(shake);
    }

    public String getOptObf() {

        return "1";
    }

    public String getOptPolling() {

        // Uses only the company value; there is no per-user override for polling.
        return String.valueOf(companyPolling);
    }

    public String getOptUse443() {

        // A per-user 0 or 1 decides on its own; otherwise companyUse443 1 gives :s, for example
        // use443 -1 with Use443=1 from init.
        if (use443 == 0) {
            return "";
        }
        else if (use443 == 1) {
            return ":s";
        }
        else if (companyUse443 == 1) {
            return ":s";
        }

        return "";
    }

    public String getSocksIp() {
        return socksIp;
    }

    public String getSocksLogin() {
        return socksLogin;
    }

    public int getSocksPort() {
        return socksPort;
    }

    public String getSocksPwd() {
        return socksPwd;
    }

    public int getSocksType() {
        return socksType;
    }

    public void init(String pConfigFromSignalServer) {

        // Empty lines are skipped and lines without = are ignored. Each line splits at its first
        // =, so a=b=c stores key a with value b=c. Later duplicates overwrite earlier ones, and
        // the table is never cleared, so keys from an earlier init remain.
        StringTokenizer tokenizer = new StringTokenizer(pConfigFromSignalServer, "\n");
        int posEquals;

        while (tokenizer.hasMoreElements()) {

            String option = tokenizer.nextToken();
            if ((posEquals = option.indexOf("=")) != -1) {

                config.put(option.substring(0, posEquals), option.substring(posEquals + 1));
            }

        }
        // Null when SocksIp is absent.
        socksIp = config.get("SocksIp");

        socksPort = getInt(config.get("SocksPort"), 443);

        String flag = config.get("SocksFlag");

        if (flag != null) {

            // A SocksFlag of -1 replaces the constructor's login and password with -; a flag of 1
            // or no flag keeps them, and any other value is only logged.
            if (flag.equals("-1")) {

                socksLogin = "-";
                socksPwd = "-";
            }
            else if (!flag.equals("1")) {

                Log.d(TAG, "invalid socks parameter (SocksFlag = " + flag + " ) use default value 1");
            }

        }

        socksType = getInt(config.get("SocksType"), 3);

        companyHandshaking = getInt(config.get("Handshaking"), 1);
        companyColor = getInt(config.get("Color"), OPT_COLORS_256);
        companyAutoscaling = getInt(config.get("Autoscaling"), 0);
        companyBackground = getInt(config.get("Background"), 0);
        companyUse443 = getInt(config.get("Use443"), 0);
        companyPolling = getInt(config.get("Polling"), POLL_CONSOLEONLY | POLL_FULLSCREEN);
        companyUseP2P = getInt(config.get("UseP2P"), 0);
        recharge = getInt(config.get("Recharge"), 0);

    }

}
