/*
 * Holds the user's push and email notification settings as Integer fields.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHUserNotifications {

	   @Expose
	   public Integer push;
	   
	   @Expose
	   public Integer email;

       public HHUserNotifications(){

       }

}
