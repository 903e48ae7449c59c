/*
 * Callback interface whose single method receives a RemoveFavoriteEvent.
 */
package mc.demo.apps.remconfig.classes;

public interface RemoveFavoriteListener {

    public void remove(RemoveFavoriteEvent event);
}
