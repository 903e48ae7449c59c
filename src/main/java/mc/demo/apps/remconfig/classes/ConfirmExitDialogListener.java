package mc.demo.apps.remconfig.classes;

/**
 * Callback for when the user confirms the exit dialog.
 */
public interface ConfirmExitDialogListener {
	void OnConfirmExitDialog();
}
