package us.cytador.models;

import app.api.ApiField;

import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HHGoalTier {
	
	@ApiField
	public String name;
	
	@ApiField
	public Integer progress;

	@ApiField
	public String match;
	
	@ApiField
	public HHGoalTierRequirement[] requirements;
	
	@ApiField
	public Integer id;
	
	@ApiField
	public String awardedon;

    /**
     * Empty string when awardedon is missing or unparseable. Otherwise an abbreviated month, day
     * and four-digit year in US English.
     */
    public String shortAwardedDate() {
        if(AppUtils.isNullOrEmpty(awardedon)) return "";

        Calendar date = AppUtils.parseCalendar(this.awardedon);

        if(date == null) return "";

        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.US);

        return df.format(date.getTime());
    }
}
