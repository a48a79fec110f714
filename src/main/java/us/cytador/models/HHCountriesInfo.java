package us.cytador.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

// Helper object allows us to configure the country list for the user
public class HHCountriesInfo {

    @Expose
    public String flagurl;

    @Expose
    public String iplookup;

    /**
     * Each entry pairs a country code and name with a phone value.
     */
    @Expose
    public ArrayList<HHCountryInfo> phone;

}
