/*
 * Callback interface notified with the one DeviceConfigurationMetaData item about to be sent.
 */
package mc.demo.apps.remconfig.classes;

import mc.demo.apps.database.DeviceConfigurationMetaData;

public interface SendASingleItemListener {

    public void onStartSendASingleItem(DeviceConfigurationMetaData item);
}
