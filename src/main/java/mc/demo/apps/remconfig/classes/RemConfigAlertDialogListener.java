/*
 * Single no-argument callback that implementers use to react when an alert dialog closes.
 */
package mc.demo.apps.remconfig.classes;

public interface RemConfigAlertDialogListener {
	void onCloseAlertDialog();
}
