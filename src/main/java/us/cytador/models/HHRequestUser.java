/*
 * Carries login, current and new password, notification settings, device, phone number and an SMS
 * password-reset flag, each as a Gson-exposed field.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

//User object sent as part of API requests
public class HHRequestUser {

    @Expose
    public String login;

    @Expose
    public String newpassword;

    @Expose
    public String password;

    @Expose
    public HHUserNotifications notifications;

    @Expose
    public HHUserDevice device;

    @Expose
    public HHPhoneNumber phone;

    @Expose
    public Integer resetpwsms;
    
}
