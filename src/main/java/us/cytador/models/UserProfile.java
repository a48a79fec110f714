/*
 * Holds a user's profile as Gson-exposed fields and derives views of it: contact values with
 * empty-string fallbacks, notification and option flags, and lists of institutions. An institution
 * counts as valid when its valid field is non-null and greater than zero, and several methods
 * apply that test. getInstitution returns a cached active institution if there is one. Otherwise
 * it looks for the valid institution whose id matches the one saved under "activeInstitution" in
 * the "cytador_prefs" preferences, and falls back to the first valid one, which it persists
 * through setInstitution.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;
import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class UserProfile {
    @Expose
    public String firstname;

    @Expose
    public String lastname;

    @Expose
    public Integer id;

    @Expose
    public HHUserOptions options;

    @Expose
    public String login;

    @Expose
    public HHUserNotifications notifications;

    @Expose
    public HHSurvey[] surveys;

    @Expose
    public Institution[] institutions;

    @Expose
    public HHGoal[] goals;

    @Expose
    public String pushtoken;

    @Expose
    public HHPhoneNumber phone;

    /**
     * Transient, so it stays out of serialization and is worked out again by getInstitution on a
     * rebuilt object.
     */
    private transient Institution activeInstitution;

    public Boolean canDownloadServicePortfolio() {
        return (options.portfolio != null && options.portfolio > 0);
    }

    public String getEmailAddress() {
        return login;
    }

    public String getFirstname() {
        return firstname;
    }

    public Institution getInstitution(Context c) {
        if (activeInstitution != null)
            return activeInstitution;

        if (institutions == null) return null;
        SharedPreferences prefs = c.getSharedPreferences("cytador_prefs", Context.MODE_PRIVATE);
        // -1 is returned while nothing has been saved, so the loop falls through to the fallback
        // unless an institution has that id.
        int id = prefs.getInt("activeInstitution", -1);
        Institution validInstitution = null;
        for (Institution i : institutions) {
            if (i.valid != null && i.valid > 0) {
                if (i.id == id) {
                    activeInstitution = i;
                    return activeInstitution;
                } else if (validInstitution == null)
                    validInstitution = i;
            }
        }


        // Saving the fallback makes later calls pick the same one; e.g. [A invalid, B valid id 7,
        // C valid id 9] with nothing saved returns B and stores 7.
        if (validInstitution != null) {
            setInstitution(c, validInstitution);
            return activeInstitution;
        }
        return null;
    }

    public Institution[] getInstitutions() {
        // An empty array lets the counting and filtering methods below loop without a null check.
        return institutions != null ? institutions : new Institution[0];
    }
    public String getLastname() {
        return lastname;
    }
    public String getLogin() {
        return login;
    }
    /**
     * Returns the label of the first valid institution that has a non-empty one, else an empty
     * string.
     */
    public String getOngoingOpportunityDefaultLabel() {

        if (institutions != null && institutions.length > 0) {
            for (Institution i : institutions) {
                if (i.valid != null && i.valid > 0 && !AppUtils.isNullOrEmpty(i.ongoinglabel)) {
                    return i.ongoinglabel;
                }
            }
        }
        return "";
    }

    public String getPhone() {
        if (phone != null && !AppUtils.isNullOrEmpty(phone.number))
            return phone.number;
        else
            return "";
    }
    public String getPhoneCountry() {
        if (phone != null && !AppUtils.isNullOrEmpty(phone.country))
            return phone.country;
        else
            return "";
    }

    /**
     * Unlike getPhone, yields null when only a country is set and no number.
     */
    public HHPhoneNumber getPhoneNumber() {
        if (phone != null && !AppUtils.isNullOrEmpty(phone.number))
            return phone;
        else
            return null;
    }

    public int getValidInstitutionCount() {
        Institution[] insts = getInstitutions();
        int c = 0;
        for (Institution i : insts)
            if (i.valid != null && i.valid > 0)
                c++;

        return c;
    }

    public Institution[] getValidInstitutions() {
        ArrayList<Institution> insts = new ArrayList<>();
        for (Institution i : getInstitutions())
            if (i.valid != null && i.valid > 0)
                insts.add(i);

        return insts.toArray(new Institution[0]);
    }
    public Boolean isEmailNotificationOn() {
        return (notifications.email != null && notifications.email > 0);
    }
    public Boolean isPushNotificationOn() {
        return notifications.push != null && notifications.push > 0;
    }

    public void setInstitution(Context c, Institution i) {
        activeInstitution = i;
        SharedPreferences prefs = c.getSharedPreferences("cytador_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // i must be non-null because its id is read; apply updates the preference in memory at
        // once and writes it to disk in the background.
        ed.putInt("activeInstitution", i.id);
        ed.apply();
    }
}
