/*
 * Event object carrying one favorite as a string-to-string map, set through setFavorite after
 * construction; the getter returns the stored map reference itself.
 */
package mc.demo.apps.remconfig.classes;

import java.util.EventObject;
import java.util.HashMap;

public class RemoveFavoriteEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private HashMap<String, String> favorite;

	public RemoveFavoriteEvent(Object source) {
		super(source);
	}

	public HashMap<String, String> getFavorite() {
		return favorite;
	}

	public void setFavorite(HashMap<String, String> favorite) {
		this.favorite = favorite;
	}
}
