package mc.demo.apps.remconfig.classes;

import java.util.EventObject;

/**
 * Event carrying one line received from RemLink; the message is null until setMessage is called.
 */
public class TCPInEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String message;

    public TCPInEvent(Object source) {
        super(source);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
