package us.cytador.models;

import app.api.ApiField;

import app.util.AppUtils;

import android.graphics.Color;

public class Category {
    @ApiField
    public String color;

    @ApiField
    public Integer id;

    @ApiField
    public String name;

    public Integer getColor() {
        if (AppUtils.isNullOrEmpty(color))
            return null;
        else {
            try {
                // The API color is hex without a leading '#' or alpha; full opacity is prepended,
                // and unparseable values return null.
                return Color.parseColor("#ff" + color);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
