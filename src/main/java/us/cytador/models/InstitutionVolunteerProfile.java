package us.cytador.models;

import app.api.ApiField;

/**
 * status is compared with "available" and "required", and a nonzero response counts as answered.
 */
public class InstitutionVolunteerProfile {

    @ApiField
    public String status;

    @ApiField
    public Integer response;

    @ApiField
    public String link;

    @ApiField
    public String icon;
}
