package mc.demo.apps.remconfig.classes;

/**
 * Callback for when the user confirms the delete dialog; receives the id of the device to delete.
 */
public interface ItemDialogDeleteListener {
	void OnFinishDialog(String deviceId);
}
