package us.cytador.models;

import app.util.AppUtils;

import app.api.ApiField;

/**
 * Institution settings received through ApiField fields. The helper methods turn absent or zero
 * flags into false, and absent labels into a default or an empty string.
 */
public class Institution {

    @ApiField
    public Integer id;

    @ApiField
    protected InstitutionVolunteerAdded voladded;

    @ApiField
    public String name;

    @ApiField
    public String logourl;

    @ApiField
    public String menubgurl;

    @ApiField
    public String bgcolor;

    @ApiField
    public Integer nopastcommits;

    @ApiField
    protected Integer nopastcoord;

    @ApiField
    public String twitterhashtag;

    @ApiField
    public String phonecountry;

    @ApiField
    public String ongoinglabel;

    @ApiField
    public Integer valid;

    @ApiField
    public InstitutionVolunteerProfile profile;

    @ApiField
    public Integer requirecoordinatorcontact;

    @ApiField
    public InstitutionVTOBalance vto;

    @ApiField
    public HHInstitutionAbout about;

    @ApiField
    public HHInstitutionAttachments attachments;

    @ApiField
    public InstitutionHomeItem[] homeitems;

    /**
     * With no voladded settings, no field is hidden and every label falls back to the caller's
     * default.
     */
    public boolean volunteerAddedFieldIsHidden(String key) {
        if (voladded == null) return false;
        return voladded.fieldIsHidden(key);
    }

    public String volunteerAddedFieldLabel(String key, String defaultLabel) {
        if (voladded == null) return defaultLabel;
        return voladded.fieldLabel(key, defaultLabel);
    }

    /**
     * Any nonzero nopastcommits blocks past commitments. How null is treated is left to
     * AppUtils.isZero.
     */
    public Boolean blockPastCommitments() {
        return !AppUtils.isZero(nopastcommits);
    }

    public Boolean hidePastCommitmentCoordinatorFields() {
        return !AppUtils.isZero(nopastcoord);
    }

    /**
     * The survey is offered only when valid is above zero, a profile is present, and its status is
     * "available" or "required".
     */
    public boolean isProfileSurveyAvailable() {
        if (valid != null && valid > 0 && profile != null) {
            return profile.status.equals("available") || profile.status.equals("required");
        }
        return false;
    }

    public boolean isProfileSurveyResponded() {
        if (valid != null && valid > 0 && profile != null) return !AppUtils.isZero(profile.response);
        return false;
    }

    /**
     * VTO counts as enabled exactly when a vto object was received. The VTO helpers below return
     * false or an empty string otherwise.
     */
    public boolean isVTOEnabled() {
        return vto != null;
    }

    public boolean isVTODisabledForPastCommitments() {
        if (!isVTOEnabled()) return false;
        return vto.isVTODisabledForPastCommitments();
    }

    public String getVTOString(String key) {
        if (!isVTOEnabled()) return "";
        return vto.getVTOString(key);
    }
}
