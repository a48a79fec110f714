package us.cytador.models;

import app.api.ApiField;

public class HHSession {

    @ApiField
    public String authcode;

    @ApiField
    private Integer isadmin;

    @ApiField
    private Integer singlesignon;

    @ApiField
    private Integer temporary;


    /**
     * Null and non-positive values both read as false; any positive value means single sign-on.
     */
    public Boolean isSingleSignOn() {
        return this.singlesignon != null && this.singlesignon > 0;
    }

    //whether the session is temporary
    public Boolean isTemporary() {
        return this.temporary != null && this.temporary > 0;
    }

}
