package mc.demo.apps.remconfig.classes;

/**
 * Callback invoked when a settings dialog returns the RemLink settings.
 */
public interface EditSettingsDialogListener {

    public void onFinishEditSettingsDialog(RemLinkConfig settings);
}
