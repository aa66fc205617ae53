package app.controller;

/**
 * The actions the screens ask of the controller. Answers come back as OperatorEventListener
 * events; an address is nick@kind (see ChatUser).
 */
public interface AssistanceActions {

    // --- remote sessions and agents ---
    void startRemoteAccess(String nick, boolean encryption);
    /**
     * This one answers through the callback, not through an event.
     */
    void requestPeerAccess(String nick, ResultCallback callback);
    /**
     * offset and count page the list; offset is the index of the first row wanted.
     */
    void loadPeers(String filter, boolean control, boolean alarms, boolean restricted, int offset, int count);
    void openAlarms(String nick);
    void acceptFile(String name, String saveAs, boolean open);
    void refuseFile(String name);

    // --- assistances, contacts, account ---
    void loadStatuses(String filter, int offset, int count);
    /**
     * offset and count page the results like loadPeers.
     */
    void searchUsers(String filter, int offset, int count);
    /** uid null: the customer of the current session. */
    void requestUserDetail(String uid, String company);
    void requestLicenseInfo();
    void rename(String name);
    void requestName();

    // --- operators and their chat ---
    void requestOperatorList(boolean onlineOnly);
    void inviteOperator(String name, String nick);
    void sendOperatorMessage(String nick, String text);
    void openWelleDex(String nick);
    void requestContactList();
    void setChatPartner(String nick);

    // --- session chat and the waiting queue ---
    void sendChatMessage(String address, String text);
    /**
     * A full nick@kind address, not a bare nick.
     */
    void openChat(String address);
    void onQueueChanged();
    void selectPeer(String nick);
    void showPeerInfo(String nick);
}
