/*
 * Waits on a worker thread until an agent is both connected and marked for restart, then tells a
 * listener how the wait ended. Other threads drive it through setConnected, setRestart and cancel,
 * and run polls those flags once a second. Each run ends in exactly one listener call:
 * onAgentRestart when both flags are set, otherwise onAgentStopped after a cancel or a timeout. If
 * cancel comes before run starts, onAgentStopped is called without sleeping.
 */
package app.controller;

import android.util.Log;

public class AgentRestartTask implements Runnable {

    /**
     * Flags are set from other threads; volatile, so the polling loop sees each change.
     */
    private volatile boolean connected;
    private volatile boolean restart;
    private volatile boolean running;

    protected interface RestartListener {
        void onAgentRestart(String agentId);
        void onAgentStopped(String agentId);
    }

    private String agentId;

    private RestartListener listener;

    public AgentRestartTask(String agentId, RestartListener listener) {
        this.agentId = agentId;
        try {
            this.listener = listener;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement OnAgentRestartListener");
        }

        connected = false;
        restart = false;
        running = true;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void cancel() {
        this.running = false;
    }

    @Override
    public void run() {
        int count = 0;
        // Gives up after 600 one-second sleeps, about ten minutes. An interrupt skips count++, so
        // interrupts do not shorten that limit.
        while (!(connected && restart) && running && count < 600) {
            try {
                Thread.sleep(1000);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Both flags are read again here, so a run that ended by cancel or timeout still restarts
        // if both were set by then.
        if(connected  && restart) {
            listener.onAgentRestart(agentId);
        }
        else{
            listener.onAgentStopped(agentId);
        }
        Log.d("ALDO", "TH TERMINATO - TODO:RIMUOVERE LOG");
    }

}
