/*
 * Holds one alarm row from JSON: a boolean under key alarm, a label and a value.
 */
package net.calrinex.liveoperator.peer.data;

import json.JsonName;

public class Alarm {

    @JsonName("alarm")
    public boolean status;

    @JsonName("label")
    public String description;

    @JsonName("value")
    public String value;

    public Alarm() {
        super();
    }

}
