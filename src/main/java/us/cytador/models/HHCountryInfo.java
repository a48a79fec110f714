package us.cytador.models;

import app.api.ApiField;

// Represents a single country for the purposes of the country list acquired from the API
public class HHCountryInfo {

    /**
     * The country code, kept as the text the API sends.
     */
    @ApiField
    public String code;

    @ApiField
    public String name;

    @ApiField
    public String phone;

}
