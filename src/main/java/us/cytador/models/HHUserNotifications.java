package us.cytador.models;

import app.api.ApiField;

public class HHUserNotifications {

	   /**
	    * Integer flags per channel rather than booleans; push and email are independent.
	    */
	   @ApiField
	   public Integer push;
	   
	   @ApiField
	   public Integer email;

       public HHUserNotifications(){

       }

}
