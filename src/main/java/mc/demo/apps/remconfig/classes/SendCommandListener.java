/*
 * Callback interface with two methods, one per service-state SMS command.
 */
package mc.demo.apps.remconfig.classes;

public interface SendCommandListener {

    public void onSendPutInServiceSms();

    public void onSendPutOutOfServiceSms();
}
