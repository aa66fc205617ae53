package net.calrinex.liveoperator.viewer;

/**
 * Stand-in for the remote-desktop viewer's connection (the viewer itself is not available): it holds
 * the listener of the sessions and the session screen now shown; there is no remote-desktop protocol.
 */
public class ViewerConnection {
    private static ViewerConnection instance;

    private ViewerListener listener;
    private final Client client = new Client();
    private LvcCanvasActivity canvas;
    private boolean restartPending;

    public static synchronized ViewerConnection getInstance() {
        if (instance == null) {
            instance = new ViewerConnection();
        }
        return instance;
    }

    public void setListener(ViewerListener listener) {
        this.listener = listener;
    }

    ViewerListener getListener() {
        return listener;
    }

    public Client getClient() {
        return client;
    }

    synchronized void setCanvas(LvcCanvasActivity canvas) {
        this.canvas = canvas;
    }

    synchronized void removeCanvas(LvcCanvasActivity canvas) {
        if (this.canvas == canvas) {
            this.canvas = null;
        }
    }

    /** A session that ended asking for the agent's restart makes the next session a restarted one. */
    synchronized void setRestartPending(boolean restartPending) {
        this.restartPending = restartPending;
    }

    synchronized boolean takeRestartPending() {
        boolean pending = restartPending;
        restartPending = false;
        return pending;
    }

    /** The viewer client: redraws the session screen now shown. */
    public class Client {
        public void refresh() {
            final LvcCanvasActivity shown;
            synchronized (ViewerConnection.this) {
                shown = canvas;
            }
            if (shown != null) {
                shown.runOnUiThread(shown::redraw);
            }
        }
    }
}
