/*
 * Holds a device's token and type string, exposed to Gson.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHUserDevice {

    @Expose
    public String token;

    @Expose
    public String type;

}
