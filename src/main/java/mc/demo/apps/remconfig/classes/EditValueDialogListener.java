package mc.demo.apps.remconfig.classes;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.FavoriteMetaData;

/**
 * Callback invoked when a parameter value is confirmed; the favorite is null when none is saved.
 */
public interface EditValueDialogListener {

    public void onFinishEditDialog(DeviceConfigurationMetaData item, boolean valueChanged, FavoriteMetaData favorite);
}
