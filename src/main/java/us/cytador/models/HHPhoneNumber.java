package us.cytador.models;

import app.api.ApiField;

//Representation of the phone object on the server
public class HHPhoneNumber {

    //The phone number, as entered by the user
    @ApiField
    public String number;

    //Country code
    @ApiField
    public String country;

}
