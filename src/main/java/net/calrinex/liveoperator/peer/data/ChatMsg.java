/*
 * Represents one chat message with its sender, text, seen flag, creation time and a sequential id
 * drawn from a counter shared by all instances. The three-argument constructor derives the nick
 * from the source through ChatUser and takes the next id. The operator name, avatar URL and status
 * are filled in later through the setters. The no-argument constructor leaves the id at 0 and the
 * source, text and nick null. isOld compares the creation time with the current clock.
 */
package net.calrinex.liveoperator.peer.data;

import app.controller.ChatUser;

import java.util.Date;

public class ChatMsg  {

    /**
     * Read and incremented only while holding countLock, so two threads building messages at once
     * get different ids.
     */
    private static int count = 0;
    private static final Object countLock = new Object();
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int.
     */
    public static final long MSG_TIMEOUT = 1000 * 60 * 60 * 24; // 1 day

    private String msg;
    private String source;
    private int id;
    private String nick;
    private String firstname = null;
    private String lastname = null;

    private String oprImageUrl = null;
    private String oprStatus = "";

    private boolean seen = false;

    private Date date = new Date();

    public ChatMsg() {}

    public ChatMsg(String source, String msg, boolean seen) {

        this();

        this.source = source;
        this.msg = msg;
        this.seen = seen;
        this.nick = ChatUser.getRawNick(source);
        this.id = incrementCount();
    }

    private int incrementCount() {

        synchronized (countLock) {
            return count++;
        }
    }

    public String getContactName() {
        return getContactName(this.firstname, this.lastname);
    }

    public Date getDate() {
        return date;
    }

    public String getFirstname() {
        return this.firstname;
    }

    public int getId() {
        return this.id;
    }

    public String getLastname() {
        return this.lastname;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getNick() {
        return this.nick;
    }

    public String getOprImageUrl() {
        return this.oprImageUrl;
    }

    public String getOprStatus() {
        return this.oprStatus;
    }

    public String getSource() {
        return this.source;
    }

    public boolean isOld() {

        // True once more than MSG_TIMEOUT ms have passed since construction; for example, a
        // message built 25 hours ago is old.
        return (System.currentTimeMillis() - date.getTime() > MSG_TIMEOUT);
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setOprImageUrl(String url) {
        this.oprImageUrl = url;
    }

    public void setOprStatus(String status) {
        this.oprStatus = status;
    }

    // --- GLOBAL CONTACT METHODS ---

    public static String getContactName(String firstname, String lastname) {

        // Unlike Contact.getContactName, this puts the last name first and has no email fallback:
        // lastname doe with firstname jane gives Doe Jane, and two nulls give an empty string.
        String txt = ((lastname != null) ? lastname + " " : "") + ((firstname != null) ? firstname : "");

        return Contact.uppercaseFirstLetters(txt.trim());
    }

}
