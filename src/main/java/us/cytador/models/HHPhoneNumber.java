package us.cytador.models;

import com.google.gson.annotations.Expose;

//Representation of the phone object on the server
public class HHPhoneNumber {

    //The phone number, as entered by the user
    @Expose
    public String number;

    //Country code
    @Expose
    public String country;

}
