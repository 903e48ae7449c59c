/*
 * Receives broadcasts whose "message" extra holds incoming text, passes that text to the
 * application's getRemHD().newPacket, then notifies its own listeners with a TCPInEvent.
 */
package mc.demo.apps.remconfig.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import mc.demo.apps.remconfig.RemConfigApplication;

public class TCPIncomingReceiver extends BroadcastReceiver {

    private List<TCPInListener> _tcpInListener = new ArrayList<TCPInListener>();

    /**
     * The listener methods are synchronized on the receiver, so adding or removing a listener
     * waits while an event is being delivered.
     */
    public synchronized void addTCPInListener(TCPInListener listener) {
        _tcpInListener.add(listener);
    }

    public synchronized void removeTCPInListener(TCPInListener listener) {
        _tcpInListener.remove(listener);
    }

    public synchronized void fireTCPInEvent(String message) {
        TCPInEvent event = new TCPInEvent(this);
        event.setMessage(message);
        for (TCPInListener listener : _tcpInListener) {
            listener.income(event);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RemConfigApplication app = (RemConfigApplication) context.getApplicationContext();
        // The application handler gets the text before any TCPInEvent listener does.
        app.getRemHD().newPacket(intent.getStringExtra("message"));
        fireTCPInEvent(intent.getStringExtra("message"));
    }
}
