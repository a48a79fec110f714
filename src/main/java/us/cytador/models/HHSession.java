/*
 * Holds a session auth code and three integer flags; the singlesignon and temporary accessors
 * treat a flag as set only when it is non-null and above zero, so null reads as false.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHSession {

    @Expose
    public String authcode;

    @Expose
    private Integer isadmin;

    @Expose
    private Integer singlesignon;

    @Expose
    private Integer temporary;


    public Boolean isSingleSignOn() {
        return this.singlesignon != null && this.singlesignon > 0;
    }

    //whether the session is temporary
    public Boolean isTemporary() {
        return this.temporary != null && this.temporary > 0;
    }

}
