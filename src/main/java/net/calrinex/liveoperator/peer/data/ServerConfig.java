/*
 * Holds the signaling server address and port from JSON, with the port kept as a string.
 */
package net.calrinex.liveoperator.peer.data;

import json.JsonName;

public class ServerConfig {

    @JsonName("OFSServer")
    public String signalingServer;

    @JsonName("OFSPort")
    public String signalingPort;

    public ServerConfig() {

        super();
    }

}
