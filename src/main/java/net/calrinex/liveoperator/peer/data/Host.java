/*
 * A chat user that also keeps a password salt, a counter and a derived password string.
 * setPassword reads the salt at call time, so the salt has to be set first for the derived value
 * to include it. setPasswordCrypted stores a ready value directly.
 */
package net.calrinex.liveoperator.peer.data;

import app.controller.ChatUser;

import app.net.Digest;

import android.util.Log;

import app.protocol.MessageWriter;

import java.io.UnsupportedEncodingException;

public class Host extends ChatUser {

    private static final String TAG = "Liveoperator.Host";

    private String passwordSalt = "";
    private int passwordCounter = 0;

    private String passwordCrypted = "";

    public Host() {
        super();
    }

    public Host(String nick) {
        super(nick);
    }

    public int getPasswordCounter() {
        return this.passwordCounter;
    }

    public String getPasswordCrypted() {
        return this.passwordCrypted;
    }

    public String getPasswordSalt() {
        return this.passwordSalt;
    }

    public void setPassword(String password) {

        this.passwordCrypted = "";

        /* ----------------------- CALC PASSWORD CRYPTED -------------------------- */

        Digest digest = new Digest();
        digest.reset();

        try {

            // Hashes the password bytes followed by the salt bytes, both encoded with
            // MessageWriter.charsetName; a null password throws NullPointerException.
            digest.update(password.getBytes(MessageWriter.charsetName));
            digest.update(passwordSalt.getBytes(MessageWriter.charsetName));
            byte[] hash = new byte[20];

            digest.digest(hash);

            for (int i = 0; i < 20; i++) {

                // Adding 0x100 forces three hex digits so that substring(1) keeps the leading
                // zero: byte 0x0a gives 266, which is hex 10a, which becomes 0a. The 20 bytes give
                // 40 characters.
                String hex = Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
                this.passwordCrypted += hex;
            }

            // troncatura
            this.passwordCrypted = this.passwordCrypted.substring(0, 32);

        }

        catch (UnsupportedEncodingException e) {
            // The exception can only come from getBytes, before any hex is appended, so
            // passwordCrypted stays empty.
            Log.e(TAG, "", e);
        }
    }

    public void setPasswordCounter(int counter) {
        this.passwordCounter = counter;
    }

    public void setPasswordCrypted(String passwordCrypted) {
        this.passwordCrypted = passwordCrypted;
    }

    public void setPasswordSalt(String salt) {
        this.passwordSalt = salt;
    }

}
