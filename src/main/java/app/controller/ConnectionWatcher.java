package app.controller;

/**
 * Runs the auth check off the caller's thread and opens a connection only if it passes.
 */
class ConnectionWatcher extends Thread {

    private ClientPeer owner;

    public ConnectionWatcher(ClientPeer owner) {
        this.owner = owner;
    }

    /**
     * Opens a new connection when the authorization check succeeds.
     */
    @Override
    public void run() {

        boolean auth = owner.requestAuthCheck();

        if (auth) owner.openConnection();
    }
}// END class ConnectionWatcher
