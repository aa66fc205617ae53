package net.calrinex.liveoperator.viewer;

import android.app.Activity;

import java.util.Hashtable;

/**
 * Stand-in for the remote-desktop viewer's listener interface (the viewer itself is not available):
 * the events the viewer and the session report to the application.
 */
public interface ViewerListener {
    void onActivityVisible(Activity activity, int layoutId);

    void onConnected();

    void onStatus(Hashtable data);

    void onNoOp();

    void onUnknownCommand();

    void onLogoutRequested();

    void onAssistanceDetailRequested();

    void onOperatorsListRequested();

    void onAssistanceInfoRequested();

    void onAssistanceBegin(int connType, int restartSession);

    void onAssistanceEnded(long bytesRecv, long bytesSent, int restartSession);

    void onViewerStarted(String ip, int port);
}
