package us.cytador.models;

import app.api.ApiField;

// API Convenience command and version
public class HHAPI {
	/**
	 * The command and version are plain strings mapped straight to the API.
	 */
	@ApiField
	public String command;
	
	@ApiField
	public String version;
	
	public HHAPI(){
		
	}
}
