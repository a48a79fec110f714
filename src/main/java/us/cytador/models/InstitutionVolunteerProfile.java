/*
 * Profile survey state that Institution's survey helpers check for status and response.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class InstitutionVolunteerProfile {

    @Expose
    public String status;

    @Expose
    public Integer response;

    @Expose
    public String link;

    @Expose
    public String icon;
}
