/*
 * Holds the login nickname, password and company code, each empty by default, plus a remember
 * flag.
 */
package net.calrinex.liveoperator.peer.data;

public class Credentials {

    public String nickname = "";
    public String password = "";
    public String companyCode = "";

    public boolean rememberCreds = false;

    public Credentials() {
        super();
    }

}
