package us.cytador.models;

import app.api.ApiField;

//Class to determine what options the timeslot needs, i.e. non-native advanced options, such as text input or
//special check boxes
public class HHTimeslotOption {

    /**
     * The value is an integer; label and name are separate strings.
     */
    @ApiField
    public Integer value;

    @ApiField
    public String label;

    @ApiField
    public String name;

    @ApiField
    public String type;
}
