package us.cytador.models;

import app.api.ApiField;

public class HHUserDevice {

    /**
     * The token and type are sent together as the user's device.
     */
    @ApiField
    public String token;

    @ApiField
    public String type;

}
