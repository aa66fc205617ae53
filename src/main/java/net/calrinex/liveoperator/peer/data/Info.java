/*
 * Holds account and license details read from JSON. Several keys differ from their field names,
 * such as companyDescOnly for companyName and licDesc for licenseType.
 */
package net.calrinex.liveoperator.peer.data;

import json.JsonName;

public class Info {

    @JsonName("loginType")
    public String loginType;

    @JsonName("company")
    public String company;

    @JsonName("companyDescOnly")
    public String companyName;

    @JsonName("firstname")
    public String firstname;

    @JsonName("lastname")
    public String lastname;

    @JsonName("licDesc")
    public String licenseType;

    @JsonName("licExpire")
    public String licenseExpire;

    @JsonName("applLanguage")
    public String language;

    public Info() {
        super();
    }

}
