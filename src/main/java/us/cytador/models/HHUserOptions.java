package us.cytador.models;

import com.google.gson.annotations.Expose;

//Additional options for the user to configure, tied to their account
public class HHUserOptions {

    /**
     * Integer flags for account options, as the API sends them.
     */
    @Expose
    public Integer portfolio;

    @Expose
    public Integer surveys;
    
}
