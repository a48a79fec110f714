package us.cytador.models;

//Class attached to the list adapter for the responses, mainly used to parse out the questions to a list that can be
//viewed, compared, and exported in a digestible fashion
public class HHSurveyResponseItem {

    public Integer survey;

    public Integer response;

    public String header;

}
