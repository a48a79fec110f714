package us.cytador.models;

import com.google.gson.annotations.Expose;

// Represents a single country for the purposes of the country list acquired from the API
public class HHCountryInfo {

    /**
     * The country code, kept as the text the API sends.
     */
    @Expose
    public String code;

    @Expose
    public String name;

    @Expose
    public String phone;

}
