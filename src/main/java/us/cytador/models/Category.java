/*
 * Holds a category's id, name and hex color string, and turns that string into an Android color
 * int.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

import app.util.AppUtils;

import android.graphics.Color;

public class Category {
    @Expose
    public String color;

    @Expose
    public Integer id;

    @Expose
    public String name;

    public Integer getColor() {
        if (AppUtils.isNullOrEmpty(color))
            return null;
        else {
            try {
                // An ff alpha prefix is added, so "336699" becomes "#ff336699", an opaque color; a
                // string that fails to parse gives null.
                return Color.parseColor("#ff" + color);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
