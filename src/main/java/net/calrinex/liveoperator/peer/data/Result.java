/*
 * Holds an error code, message and success flag read from JSON, defaulting to 0, null and false.
 */
package net.calrinex.liveoperator.peer.data;

import json.JsonName;

public class Result {

    @JsonName("err")
    public int error;

    @JsonName("msg")
    public String message;

    @JsonName("success")
    public boolean success;

    public Result() {

        this.error = 0;
        this.message = null;
        this.success = false;
    }
    
    /**
     * Returns a new instance on each call.
     */
    public static Result getInstance() {
        return new Result();
    }

}
