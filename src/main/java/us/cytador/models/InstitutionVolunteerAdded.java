/*
 * Holds per-institution overrides for volunteer-added fields: a non-zero entry in hide hides a
 * field, and a non-empty entry in strings replaces its label, otherwise the caller's default is
 * kept.
 */
package us.cytador.models;

import app.util.AppUtils;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class InstitutionVolunteerAdded {

    @Expose
    private Map<String,String> strings;

    @Expose
    private Map<String,Integer> hide;

    public boolean fieldIsHidden(String key) {
        if (hide == null) return false;
        return !AppUtils.isZero(hide.get(key));
    }

    public String fieldLabel(String key, String defaultLabel) {
        if (strings == null) return defaultLabel;
        String value = strings.get(key);
        return (!AppUtils.isNullOrEmpty(value)) ? value : defaultLabel;
    }
}
