/*
 * Holds an auth code, client timestamp and client identifier, all exposed to Gson.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHRequestSession {

    @Expose
    public String authcode;

    @Expose
    public String clientTimestamp;

    @Expose
    public String clientIdentifier;

}
