package us.cytador.models;

import com.google.gson.annotations.Expose;

//Class to determine what options the timeslot needs, i.e. non-native advanced options, such as text input or
//special check boxes
public class HHTimeslotOption {

    /**
     * The value is an integer; label and name are separate strings.
     */
    @Expose
    public Integer value;

    @Expose
    public String label;

    @Expose
    public String name;

    @Expose
    public String type;
}
