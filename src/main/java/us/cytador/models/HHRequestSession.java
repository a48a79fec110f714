package us.cytador.models;

import app.api.ApiField;

public class HHRequestSession {

    @ApiField
    public String authcode;

    /**
     * The client timestamp travels as a string, not a parsed date.
     */
    @ApiField
    public String clientTimestamp;

    @ApiField
    public String clientIdentifier;

}
