/*
 * Holds one tier of a goal with its progress, match and requirements, and formats the date it was
 * awarded.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HHGoalTier {
	
	@Expose
	public String name;
	
	@Expose
	public Integer progress;

	@Expose
	public String match;
	
	@Expose
	public HHGoalTierRequirement[] requirements;
	
	@Expose
	public Integer id;
	
	@Expose
	public String awardedon;

    /**
     * Returns "" when awardedon is empty or AppUtils.parseCalendar gives null; otherwise a
     * US-locale month abbreviation, day and four-digit year.
     */
    public String shortAwardedDate() {
        if(AppUtils.isNullOrEmpty(awardedon)) return "";

        Calendar date = AppUtils.parseCalendar(this.awardedon);

        if(date == null) return "";

        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.US);

        return df.format(date.getTime());
    }
}
