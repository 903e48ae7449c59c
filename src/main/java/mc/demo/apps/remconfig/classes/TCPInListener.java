/*
 * Callback interface whose single method receives a TCPInEvent.
 */
package mc.demo.apps.remconfig.classes;

public interface TCPInListener {

    public void income(TCPInEvent event);

}
