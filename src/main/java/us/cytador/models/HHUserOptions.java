package us.cytador.models;

import app.api.ApiField;

//Additional options for the user to configure, tied to their account
public class HHUserOptions {

    /**
     * Integer flags for account options, as the API sends them.
     */
    @ApiField
    public Integer portfolio;

    @ApiField
    public Integer surveys;
    
}
