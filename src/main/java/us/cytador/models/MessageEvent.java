package us.cytador.models;

/** An app message posted on the EventBus; an alert may carry an hhapp:// link. */
public class MessageEvent {

    public static final int TypeNone = 0;
    public static final int TypeAlert = 1;

    public int type;
    public String message;
    public String hhappurl;

    public MessageEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public MessageEvent(int type, String message, String hhappurl) {
        this(type, message);
        this.hhappurl = hhappurl;
    }
}
