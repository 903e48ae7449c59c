package mc.demo.apps.remconfig.classes;

/**
 * Callback invoked with the name under which the configuration is saved.
 */
public interface AddToFavoritesDialogListener {

    public void onFinishAddToFavoritesDialog(String fileName);
}
