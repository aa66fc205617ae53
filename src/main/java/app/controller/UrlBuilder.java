/*
 * Maps the numeric endpoint ids used by HttpRequester to server addresses and to key names.
 * buildUrl joins a base taken from the liveoperator.server.url system property, the fixed prefix
 * opr15/index.php/, and a path chosen by id. getUrlKey returns a constant name for most of the
 * same ids. The class holds only static methods and keeps no state.
 */
package app.controller;

public abstract class UrlBuilder {

    public static String buildUrl(int urlId) {
        // A slash is always appended to the base, so a property value that already ends in one
        // produces a double slash.
        String sUrl = System.getProperty("liveoperator.server.url", "https://server.example") + "/";

        sUrl += "opr15" + "/";
        sUrl += "index.php" + "/";

        switch (urlId) {
            case 1:
                sUrl += "loini_loinitialconf" + "/";
                break;
            case 2:
                sUrl += "loini_newsession" + "/";
                break;
            case 3:
                // Cases 3, 18, 20 and 21 end without a trailing slash, for example
                // .../index.php/loini_setupservers/ra, while the other cases end with one.
                sUrl += "loini_setupservers" + "/" + "ra";
                break;
            case 4:
                sUrl += "mobile_" + "/" + "list-agents" + "/";
                break;
            case 5:
                sUrl += "loini_setupagentreport" + "/";
                break;
            case 6:
                sUrl += "loini_statassistance" + "/";
                break;
            case 7:
                sUrl += "mobile_" + "/" + "list-assistances" + "/";
                break;
            case 8:
                sUrl += "mobile_" + "/" + "list-contacts" + "/";
                break;
            case 9:
                sUrl += "mobile_" + "/" + "contact-detail" + "/";
                break;
            case 10:
                sUrl += "mobile_" + "/" + "get-info" + "/";
                break;
            case 11:
                sUrl += "mobile_" + "/" + "change-photo" + "/";
                break;
            // Ids 11 and 12 build the same address; only getUrlKey tells them apart.
            case 12:
                sUrl += "mobile_" + "/" + "change-photo" + "/";
                break;
            case 13:
                sUrl += "mobile_" + "/" + "assistance-detail" + "/";
                break;
            case 14:
                sUrl += "loini_operator" + "/" + "check-license" + "/";
                break;
            case 15:
                sUrl += "mobile_" + "/" + "list-alarms" + "/";
                break;
            case 16:
                sUrl += "mobile_" + "/" + "alarms-status" + "/";
                break;
            case 22:
                sUrl += "mobile_" + "/" + "wake-on-lan" + "/";
                break;
            case 18:
                sUrl +=  "loini_setupservers" + "/" + "lo";
                break;
            case 19:
                sUrl += "loini_newsid" + "/";
                break;
            case 20:
                sUrl += "loini_newsession" + "/" + "logout";
                break;
            case 21:
                sUrl += "loini_operator" + "/" + "sso-redirect";
                break;
        }

        return sUrl;
    }

    /**
     * Returns "" for any id without a case, including 20 and 21, even though buildUrl handles
     * both.
     */
    public static String getUrlKey(int url) {
        String urlKey = "";
        switch (url) {
            case 1:
                urlKey = "URL_LO_SETUP";
                break;
            case 2:
                urlKey = "URL_NEWSESSION";
                break;
            case 3:
                urlKey = "URL_RA_SETUP";
                break;
            case 4:
                urlKey = "URL_AGENTS_LIST";
                break;
            case 5:
                urlKey = "URL_GET_TC4AGENT";
                break;
            case 6:
                urlKey = "URL_RA_STAT";
                break;
            case 7:
                urlKey = "URL_ASSISTANCES_LIST";
                break;
            case 8:
                urlKey = "URL_CONTACTS_LIST";
                break;
            case 9:
                urlKey = "URL_CONTACT_DETAIL";
                break;
            case 10:
                urlKey = "URL_GET_INFO";
                break;
            case 11:
                urlKey = "URL_CHANGE_PHOTO";
                break;
            case 12:
                urlKey = "URL_DELETE_PHOTO";
                break;
            case 13:
                urlKey = "URL_ASSISTANCE_DETAIL";
                break;
            case 14:
                urlKey = "URL_CHECK_LICENSE";
                break;
            case 18:
                urlKey = "URL_SETUP_SERVERS";
                break;
            case 15:
                urlKey = "URL_AGENTSALARM_LIST";
                break;
            case 16:
                urlKey = "URL_AGENTALARMS_STATUS";
                break;
            case 22:
                urlKey = "URL_WAKEONLAN";
                break;
            case 19:
                urlKey = "URL_NEWSID";
                break;
        }
        return urlKey;
    }
}
