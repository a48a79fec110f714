package us.cytador.models;

import app.api.ApiField;

import java.util.ArrayList;

// Helper object allows us to configure the country list for the user
public class HHCountriesInfo {

    @ApiField
    public String flagurl;

    @ApiField
    public String iplookup;

    /**
     * Each entry pairs a country code and name with a phone value.
     */
    @ApiField
    public ArrayList<HHCountryInfo> phone;

}
