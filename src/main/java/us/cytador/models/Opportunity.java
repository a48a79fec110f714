/*
 * Models one opportunity as Gson reads it from the API, with methods that turn its raw fields into
 * display strings, search and filter decisions, and time formatting. Some answers come from the
 * session rather than the payload: the institution's valid flag and the timeslot list are looked
 * up in SessionStore.instance by this opportunity's ids. Most text getters return an empty string
 * instead of null, so views can show the result directly.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;
import app.data.SessionStore;
import app.util.AppUtils;

import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opportunity listing/detail.
 */
public class Opportunity {
    
    @Expose
    public String id;
    
    @Expose
    public String name;
    
    @Expose
    public String description;
    
    @Expose
    public String timezone;
    
    @Expose
    public String cause;
    
    /**
     * Read only through isOngoing, which treats any non-zero value as ongoing.
     */
    @Expose
    private Integer isongoing;
    
    /**
     * Read only through canAddGuests, where a zero value means guests are not allowed.
     */
    @Expose
    private Integer canaddguests;
    
    @Expose
    public OpportunityCoordinator coordinator;
    
    @Expose
    public OpportunityLocation location;
    
    @Expose
    public Category category;
    
    @Expose
    public Institution institution;
    
    @Expose
    public Organization organization;
    
    @Expose
    public HHOpportunitySurvey[] surveys;
    
    @Expose
    public HHOpportunityListingInfo listing;
    
    @Expose
    public HHOpportunityAttachment[] files;
    
    
    // guests are allowed by the opportunity, or already on the given commitment
    public boolean canAddGuests() {
        // Passing null skips the commitment check, so the answer depends only on canaddguests.
        return canAddGuests(null);
    }
    public boolean canAddGuests(Commitment c) {
        // Any guest already on the commitment keeps guests allowed whatever the opportunity flag
        // says; for example plusadults 0 and pluskids 2 returns true even when canaddguests is 0.
        if ((c != null) && (c.plusadults > 0 || c.pluskids > 0)) {
            return true; // cannot remove guests from a commitment that had it
        } else {
            return !AppUtils.isZero(canaddguests);
        }
    }
    
    
    private Institution getOpportunityUserInstitution() {
        // Looks up the session's copy of the institution by the payload's id, so the valid flag
        // comes from the user's session data and not from this JSON.
        return SessionStore.instance.getInstitutionById(institution.id);
    }
    
    /**
     * True only when the session knows the institution and its valid value is absent or below 1. An
     * institution the session doesn't know counts as active.
     */
    public boolean belongsToInactiveInstitutionForUser() {
        Institution inst = getOpportunityUserInstitution();
        return (inst != null) && (inst.valid == null || inst.valid < 1);
    }
    
    // generates one-line string
    public String formatLocationAddressForMap() {
        // With no location the result is an empty string, not null.
        if (location == null) {
            return "";
        }
        // A separator is added only when addr already has text, so empty parts leave no leading or
        // doubled comma; for example an empty name, address "1 Main St", city "Springfield", state
        // "IL" and postal "62701" give "1 Main St, Springfield, IL 62701".
        String addr = "";
        if (!AppUtils.isNullOrEmpty(location.name)) {
            addr = location.name;
        }
        if (!AppUtils.isNullOrEmpty(location.address)) {
            if (addr.length() > 0) {
                addr += ", ";
            }
            addr += location.address;
        }
        if (!AppUtils.isNullOrEmpty(location.address2)) {
            if (addr.length() > 0) {
                addr += ", ";
            }
            addr += location.address2;
        }
        if (!AppUtils.isNullOrEmpty(location.city)) {
            if (addr.length() > 0) {
                addr += ", ";
            }
            addr += location.city;
        }
        if (!AppUtils.isNullOrEmpty(location.state)) {
            if (addr.length() > 0) {
                addr += ", ";
            }
            addr += location.state;
        }
        if (!AppUtils.isNullOrEmpty(location.postal)) {
            if (addr.length() > 0) {
                // The postal code follows the state after a space rather than a comma.
                addr += " ";
            }
            addr += location.postal;
        }
        if (!AppUtils.isNullOrEmpty(location.country)) {
            if (addr.length() > 0) {
                addr += ", ";
            }
            addr += location.country;
        }
        return addr;
    }
    
    public String getAPIDateTimeString(Calendar cal) {
        // Formats in the opportunity's own zone when it names one, otherwise falls back to
        // DateFormatter.
        TimeZone tz = getTimeZone();
        Date d = cal.getTime();
        if (tz != null) {
            return AppUtils.formatDate(d, "yyyy-MM-dd HH:mm:ss", tz);
        } else {
            return app.util.DateFormatter.format(d);
        }
    }
    
    public String getCausename() {
        if (AppUtils.isNullOrEmpty(cause)) {
            return "";
        }
        return cause;
    }
    
    public String getContactphone() {
        if (!AppUtils.isNullOrEmpty(coordinator.phone)) {
            return coordinator.phone;
        }
        return "";
    }
    
    public String getCoordinatoremail() {
        if (!AppUtils.isNullOrEmpty(coordinator.email)) {
            return coordinator.email;
        }
        return "";
    }
    
    public String getOpportunitydescription() {
        return description;
    }
    
    public String getOpportunityid() {
        return id;
    }
    
    public String getOpportunitytitle() {
        if (AppUtils.isNullOrEmpty(name)) {
            return "";
        }
        return name;
    }
    
    public TimeZone getTimeZone() {
        if (AppUtils.isNullOrEmpty(timezone)) {
            return null;
        }
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a non-empty unknown
        // name yields GMT rather than null.
        return TimeZone.getTimeZone(timezone);
    }
    
    public String getTimeZoneDisplayName() {
        TimeZone tz = getTimeZone();
        if (tz == null) {
            return "";
        }
        
        // From API 24 the ICU generic long name is used, which stays the same across standard and
        // daylight time; older versions use the long standard name in US English.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            android.icu.util.TimeZone icuTimeZone = android.icu.util.TimeZone.getTimeZone(tz.getID());
            return icuTimeZone.getDisplayName(false, android.icu.util.TimeZone.LONG_GENERIC);
        } else {
            return tz.getDisplayName(false, TimeZone.LONG, java.util.Locale.US);
        }
    }
    
    public Timeslot[] getTimeslots() {
        // The slots come from the session store keyed by this id, not from this object.
        return SessionStore.instance.getTimeslotsForOpportunity(id);
    }
    
    public boolean hasCoverPhoto() {
        return (listing != null && listing.photo != null && listing.photo.url != null);
    }
    
    public Boolean hasMatches(CharSequence text) {
        // The caller must pass a String. Both sides are lowercased with Locale.US, so the match
        // ignores case whatever the device locale. The fields are checked in the order cause,
        // category name, name, description, and the first hit returns true.
        String txt = ((String) text).toLowerCase(Locale.US);
        if (!AppUtils.isNullOrEmpty(cause) &&
            cause.toLowerCase(Locale.US).contains(txt)) {
            
            return true;
        }
        if (!AppUtils.isNullOrEmpty(category.name) &&
            category.name.toLowerCase(Locale.US).contains(txt)) {
            
            return true;
        }
        if (!AppUtils.isNullOrEmpty(name) &&
            name.toLowerCase(Locale.US).contains(txt)) {
            
            return true;
        }
        if (!AppUtils.isNullOrEmpty(description) &&
            description.toLowerCase(Locale.US).contains(txt)) {
            
            return true;
        }
        return false;
    }
    
    public Boolean isAdminCreated() {
        // ids not starting with 'c' are admin created
        return (id != null && id.charAt(0) != 'c');
    }
    
    public Boolean isOngoing() {
        return !AppUtils.isZero(isongoing);
    }
    
    public boolean isPinnedToTop() {
        // Any positive pintotop value counts as pinned.
        return (listing != null && listing.pintotop != null &&
                listing.pintotop > 0);
    }
    
    /**
     * Each of the three keys filters on its own; a missing or empty set places no limit on that
     * key, and every set that is present must match. For example {"categories": {4}} passes an
     * opportunity whose category id is 4, whatever its institution or organization.
     */
    public boolean matchesFilters(HashMap<String, HashSet<Integer>> filters) {
        if (filters != null && !filters.isEmpty()) {
            HashSet<Integer> instFilters = filters.get("institutions");
            if (instFilters != null && !instFilters.isEmpty()) {
                // An opportunity with no institution fails any active institution filter; the
                // category and organization checks below follow the same rule.
                if (institution == null || !instFilters.contains(institution.id)) {
                    return false;
                }
            }
            HashSet<Integer> categoryFilters = filters.get("categories");
            if (categoryFilters != null && !categoryFilters.isEmpty()) {
                if (category == null || !categoryFilters.contains(category.id)) {
                    return false;
                }
            }
            HashSet<Integer> orgFilters = filters.get("organizations");
            if (orgFilters != null && !orgFilters.isEmpty()) {
                if (organization == null || !orgFilters.contains(organization.id)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public String virtualLocationURL() {
        if (location == null) {
            return "";
        }
        String url = "";
        // Returns an empty string when the location has no url.
        if (!AppUtils.isNullOrEmpty(location.url)) {
            url = location.url;
        }
        return url;
    }
    
}
