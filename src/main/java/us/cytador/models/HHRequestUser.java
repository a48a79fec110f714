package us.cytador.models;

import app.api.ApiField;

//User object sent as part of API requests
public class HHRequestUser {

    @ApiField
    public String login;

    @ApiField
    public String newpassword;

    @ApiField
    public String password;

    @ApiField
    public HHUserNotifications notifications;

    @ApiField
    public HHUserDevice device;

    @ApiField
    public HHPhoneNumber phone;

    /**
     * Sent as an Integer flag like the notification settings, not a Java boolean.
     */
    @ApiField
    public Integer resetpwsms;
    
}
