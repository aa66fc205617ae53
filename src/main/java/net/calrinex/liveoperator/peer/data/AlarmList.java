/*
 * Holds a title and the array of alarm rows read from the JSON key rowsdata.
 */
package net.calrinex.liveoperator.peer.data;

import json.JsonName;

public class AlarmList {

    @JsonName("title")
    public String title;

    @JsonName("rowsdata")
    public Alarm[] alarms;

    public AlarmList() {
        super();
    }

}
