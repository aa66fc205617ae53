package net.calrinex.liveoperator.viewer;

/**
 * Stand-in for the remote-desktop viewer's host interface (the viewer itself is not available):
 * what a session screen offers the session dialogs.
 */
public interface LiveOperatorListener {
    void logout();

    void onOperatorSelected();
}
