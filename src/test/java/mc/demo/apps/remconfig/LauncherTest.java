/*
 * Starts the app the way the launcher does: it gets the launch intent from the package manager,
 * loads that intent's component class by reflection and has Robolectric create and resume it. It
 * then builds a text picture of the first screen, prints it and checks the activity class, the
 * application class and the exact screen text. That text is the action bar's title and subtitle,
 * followed by either each row's name and phone number or the empty-list text, which the assertion
 * expects here.
 */
package mc.demo.apps.remconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the manifest's launcher activity as the launcher would and prints its first screen;
 * the README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTheMainScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("mc.demo.apps.remconfig");
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, launch).setup().get();

		StringBuilder screen = new StringBuilder();
		screen.append(activity.getActionBar().getTitle()).append(" - ").append(activity.getActionBar().getSubtitle()).append('\n');
		ListAdapter rows = ((ListActivity) activity).getListView().getAdapter();
		// A list with no adapter counts as empty, so the empty view's text is printed instead of
		// rows.
		if (rows == null || rows.isEmpty()) {
			screen.append(((TextView) activity.findViewById(android.R.id.empty)).getText()).append('\n');
		} else {
			for (int i = 0; i < rows.getCount(); i++) {
				View row = rows.getView(i, null, null);
				screen.append(((TextView) row.findViewById(R.id.name)).getText()).append("  ")
						.append(((TextView) row.findViewById(R.id.phonenumber)).getText()).append('\n');
			}
		}
		System.out.print(screen);

		assertTrue(activity.getApplication() instanceof RemConfigApplication);
		assertEquals(MainActivity.class, start);
		assertEquals("RemConfig - Devices\n" + activity.getString(R.string.text_msg_device_list_empty) + "\n", screen.toString());
	}
}
