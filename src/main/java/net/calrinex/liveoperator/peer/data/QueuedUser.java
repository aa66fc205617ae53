/*
 * Holds one queued user's name, flags and a table of string attributes.
 */
package net.calrinex.liveoperator.peer.data;

import java.util.Hashtable;

public class QueuedUser {

    private Hashtable<String, String > data;

    public String username = "";
    public int unknownIndex = 0;
    public boolean chatStarting = false;

    public QueuedUser() {
        data = new Hashtable<String, String >();
    }

    public void addData(String key, String val) {

        // A null val makes Hashtable throw, so an empty string is stored instead; a null key still
        // throws on the retry.
        try {
            this.data.put(key, val);
        }
        catch (NullPointerException e) {
            this.data.put(key, "");
        }

    }

    public Hashtable<String, String > getData() {
        return data;
    }

    @Override
    public QueuedUser clone() {

        QueuedUser newUser = new QueuedUser();

        newUser.username = this.username;
        newUser.unknownIndex = this.unknownIndex;
        newUser.chatStarting = this.chatStarting;
        // Copies the table, so later addData calls on either user do not show up in the other.
        newUser.data = (Hashtable<String, String >) this.data.clone();

        return newUser;
    }

}
