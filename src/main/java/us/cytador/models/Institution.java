/*
 * Holds one institution's settings as deserialized through Gson's @Expose fields, and answers
 * yes/no and label questions from them for other models such as InstitutionHomeItem. The nested
 * objects for volunteer-added fields, the profile survey and the VTO balance may each be absent.
 * The helpers check for null before delegating, so callers can ask without knowing which parts
 * arrived.
 */
package us.cytador.models;

import app.util.AppUtils;

import com.google.gson.annotations.Expose;

/**
 * Institution settings received through @Expose fields. The helper methods turn absent or zero
 * flags into false, and absent labels into a default or an empty string.
 */
public class Institution {

    @Expose
    public Integer id;

    /**
     * Optional; when null, no volunteer-added field is hidden and every label falls back to the
     * caller's default.
     */
    @Expose
    protected InstitutionVolunteerAdded voladded;

    @Expose
    public String name;

    @Expose
    public String logourl;

    @Expose
    public String menubgurl;

    @Expose
    public String bgcolor;

    @Expose
    public Integer nopastcommits;

    @Expose
    protected Integer nopastcoord;

    @Expose
    public String twitterhashtag;

    @Expose
    public String phonecountry;

    @Expose
    public String ongoinglabel;

    /**
     * Must be positive before either profile-survey check looks at the profile at all.
     */
    @Expose
    public Integer valid;

    @Expose
    public InstitutionVolunteerProfile profile;

    @Expose
    public Integer requirecoordinatorcontact;

    /**
     * Its presence alone turns VTO on; see isVTOEnabled.
     */
    @Expose
    public InstitutionVTOBalance vto;

    @Expose
    public HHInstitutionAbout about;

    @Expose
    public HHInstitutionAttachments attachments;

    @Expose
    public InstitutionHomeItem[] homeitems;

    public boolean volunteerAddedFieldIsHidden(String key) {
        if (voladded == null) return false;
        return voladded.fieldIsHidden(key);
    }

    public String volunteerAddedFieldLabel(String key, String defaultLabel) {
        if (voladded == null) return defaultLabel;
        return voladded.fieldLabel(key, defaultLabel);
    }

    public Boolean blockPastCommitments() {
        return !AppUtils.isZero(nopastcommits);
    }

    public Boolean hidePastCommitmentCoordinatorFields() {
        return !AppUtils.isZero(nopastcoord);
    }

    /**
     * True only with a positive valid flag, a profile, and a status of exactly "available" or
     * "required". For example, valid 1 with status "required" gives true, while valid 0 gives
     * false whatever the status.
     */
    public boolean isProfileSurveyAvailable() {
        if (valid != null && valid > 0 && profile != null) {
            return profile.status.equals("available") || profile.status.equals("required");
        }
        return false;
    }

    /**
     * Uses the same gate as isProfileSurveyAvailable, then counts a non-zero response as answered.
     */
    public boolean isProfileSurveyResponded() {
        if (valid != null && valid > 0 && profile != null) return !AppUtils.isZero(profile.response);
        return false;
    }

    public boolean isVTOEnabled() {
        return vto != null;
    }

    public boolean isVTODisabledForPastCommitments() {
        if (!isVTOEnabled()) return false;
        return vto.isVTODisabledForPastCommitments();
    }

    /**
     * Gives an empty string when VTO is off; otherwise it uses the balance object's lookup by key.
     */
    public String getVTOString(String key) {
        if (!isVTOEnabled()) return "";
        return vto.getVTOString(key);
    }
}
