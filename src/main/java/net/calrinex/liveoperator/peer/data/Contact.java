/*
 * Holds contact and contract fields mapped from JSON keys, and builds display names. The name
 * builders join first and last name, trim the result and capitalize it, or fall back to the email
 * when both parts are null or blank.
 */
package net.calrinex.liveoperator.peer.data;

import json.JsonName;

import java.util.Hashtable;

public class Contact {

    @JsonName("firstname")
    private String firstname;

    @JsonName("lastname")
    private String lastname;

    @JsonName("email")
    public String email;

    @JsonName("skypeId")
    private String skypeId;

    @JsonName("telephone")
    public String telephone;

    @JsonName("piva")
    private String pIva;

    @JsonName("company")
    public String company;

    @JsonName("id_company")
    private String idCompany;

    @JsonName("external_id")
    private String externalId;

    @JsonName("external_id_company")
    private String externalIdCompany;

    @JsonName("contract_expiration")
    public String contractExpiration;

    @JsonName("contract_type")
    public String contractType;

    @JsonName("left_minutes")
    public int rechargeLeftMinutes;

    public Contact() {
        super();
    }
    
    /**
     * Uppercases a letter at the start or right after whitespace and leaves all other letters as
     * they are. Any other non-letter turns capitalizing off, so o'neil gives O'neil and ANNA stays
     * ANNA. A null argument throws NullPointerException.
     */
    public static String uppercaseFirstLetters(String txt) {

        char[] chars=txt.toCharArray();
        boolean capitalizeNext=true;
        for(int i=0;i<chars.length;i++) {
            if(Character.isLetter(chars[i])) {
                if(capitalizeNext) {
                    chars[i]=Character.toUpperCase(chars[i]);
                    capitalizeNext=false;
                }
            }
            else {
                capitalizeNext=Character.isWhitespace(chars[i]);
            }
        }
        
        return new String(chars);
    }

    // --- INSTANCE METHODS ---

    public String getContactName() {
        return getContactName(this.firstname, this.lastname, this.email);
    }

    // --- GLOBAL CONTACT METHODS ---

    public static String getContactName(Hashtable<String, String> data) {
        // A missing key reads as null, so a table holding only an email entry yields that email.
        return getContactName(data.get("firstname"), data.get("lastname"), data.get("email"));
    }

    public static String getContactName(String firstname, String lastname, String email) {

        String txt = ((firstname != null) ? firstname + " " : "") + ((lastname != null) ? lastname : "");
        txt = txt.trim();
       
        // The email is returned without capitalizing and may itself be null; firstname jane with a
        // null lastname gives Jane.
        return ((txt.equals("")) ? email : uppercaseFirstLetters(txt));
    }

}
