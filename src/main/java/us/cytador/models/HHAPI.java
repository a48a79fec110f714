package us.cytador.models;

import com.google.gson.annotations.Expose;

// API Convenience command and version
public class HHAPI {
	/**
	 * The command and version are plain strings mapped straight to the API.
	 */
	@Expose
	public String command;
	
	@Expose
	public String version;
	
	public HHAPI(){
		
	}
}
