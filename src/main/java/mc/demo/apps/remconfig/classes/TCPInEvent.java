package mc.demo.apps.remconfig.classes;

import java.util.EventObject;

/**
 * Event carrying one line received from RemLink; set by setMessage.
 */
public class TCPInEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String message;

    public TCPInEvent(Object source) {
        super(source);
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
