/*
 * Holds an institution's VTO balance and its configurable strings. A missing strings map or key
 * gives an empty string, and a missing or non-positive disablepast gives false.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class InstitutionVTOBalance {

    @Expose
    public Integer id;

    @Expose
    public Integer available;

    @Expose
    private Map<String,String> strings;

    @Expose
    private Integer disablepast;

    public String getVTOString(String key) {
        if (strings == null) return "";
        if (!strings.containsKey(key)) return "";
        return strings.get(key);
    }

    public boolean isVTODisabledForPastCommitments() {
        if (disablepast == null) return false;
        return disablepast > 0;
    }
}
