/*
 * Reaches SettingsActivity and HelpListActivity through the main screen's menu and checks them
 * against the stored preferences and the raw help pages. The settings test edits the address and
 * account rows through the settings dialog. It then restores instance state through a Parcel while
 * the account dialog is open, and finally checks the preference keys and a fresh screen. The help
 * test opens every topic, follows the URL its detail screen loads back to the raw resource, and
 * matches that page's title to the topic label.
 */
package mc.demo.apps.remconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings and Help, reached from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

	/** Starts the app, picks a menu item and returns the intent it started. */
	private static Intent fromMenu(int item, Class<?> expected) {
		// A new main screen per call; getNextStartedActivity hands back the intent the menu item
		// started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(item);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** A settings row as shown: the value, then " *" when the default marker is visible. */
	private static String row(ListActivity a, int pos) {
		View v = a.getListAdapter().getView(pos, null, a.getListView());
		String value = ((TextView) v.findViewById(R.id.settingValue)).getText().toString();
		// For example, value tech : pw1 with the marker visible gives tech : pw1 *.
		return value + (v.findViewById(R.id.settingDefault).getVisibility() == View.VISIBLE ? " *" : "");
	}

	private static View dialog(ListActivity a) {
		// Idling lets the dialog fragment's pending transaction run before its tag is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag("rem_config_settings_dialog")).getView();
	}

	private static View tap(ListActivity a, int pos) {
		// The position is also passed as the item id.
		a.getListView().performItemClick(null, pos, pos);
		return dialog(a);
	}

	@Test
	public void settingsEditAddressAndAccountAndKeepThem() {
		Intent intent = fromMenu(R.id.mnuSettings, SettingsActivity.class);
		ActivityController<SettingsActivity> ctl = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		SettingsActivity s = ctl.get();
		// With nothing stored, both rows show only the separator between two empty values.
		assertEquals(" : ", row(s, 0));
		assertEquals(" : ", row(s, 1));

		View d = tap(s, 0);
		((EditText) d.findViewById(R.id.edtIpAddress)).setText(" 127.0.0.1 ");
		((EditText) d.findViewById(R.id.edtPort)).setText("7000");
		d.findViewById(R.id.btnSave).performClick();
		assertEquals("127.0.0.1 : 7000", row(s, 0));

		// the account dialog is open when the system stops the app and later restores it
		tap(s, 1);
		Bundle state = new Bundle();
		ctl.pause().saveInstanceState(state).stop().destroy();
		// Writing the Bundle to a Parcel and reading it back sends every saved value through real
		// serialization, as a stop and restore by the system does.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		state = parcel.readBundle(SettingsActivity.class.getClassLoader());
		// setup(state) rebuilds the screen from the restored Bundle, and the test expects the
		// account dialog to come back by itself.
		s = Robolectric.buildActivity(SettingsActivity.class, intent).setup(state).get();
		d = dialog(s);
		((EditText) d.findViewById(R.id.edtUserName)).setText("tech");
		((EditText) d.findViewById(R.id.edtPassword)).setText("pw1");
		((CheckBox) d.findViewById(R.id.checkBoxDefault)).setChecked(true);
		d.findViewById(R.id.btnSave).performClick();
		assertEquals("tech : pw1 *", row(s, 1));
		assertEquals("127.0.0.1 : 7000", row(s, 0));

		// the keys MainActivity, TCPListenerService and the transfer screens read
		SharedPreferences prefs = s.getSharedPreferences("rem_config_preferences", 0);
		// One joined string checks all five keys together; a missing key shows up as null in the
		// failure message.
		assertEquals("127.0.0.1|7000|tech|pw1|true", prefs.getString("pref_remlink_address", null) + "|"
				+ prefs.getString("pref_remlink_port", null) + "|" + prefs.getString("pref_remlink_username", null) + "|"
				+ prefs.getString("pref_remlink_password", null) + "|" + prefs.getString("pref_remlink_account_default", null));

		// A new screen with no saved state must read the same values from the preferences.
		SettingsActivity later = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals("127.0.0.1 : 7000", row(later, 0));
		View account = tap(later, 1);
		assertEquals("tech : pw1 *", row(later, 1));
		assertTrue(((CheckBox) account.findViewById(R.id.checkBoxDefault)).isChecked());
	}

	@Test
	public void helpListsTwelveTopicsEachOpeningItsPage() {
		HelpListActivity list = Robolectric.buildActivity(HelpListActivity.class,
				fromMenu(R.id.mnuHelp, HelpListActivity.class)).setup().get();
		ListAdapter topics = list.getListAdapter();
		assertEquals(12, topics.getCount());
		// Captures the raw resource name from an android_res URL so it can be resolved to a
		// resource id.
		Pattern page = Pattern.compile("file:///android_res/raw/(help_\\w+)\\.html");
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < topics.getCount(); i++) {
			String label = ((TextView) topics.getView(i, null, list.getListView()).findViewById(R.id.txtHelpItemDesc)).getText().toString();
			list.getListView().performItemClick(null, i, i);
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(HelpDetailActivity.class.getName(), next.getComponent().getClassName());
			HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, next).setup().get();
			assertEquals(label, ((TextView) detail.findViewById(R.id.txtHelpDetailTitle)).getText().toString());

			String url = shadowOf((WebView) detail.findViewById(R.id.wvDesc)).getLastLoadedUrl();
			Matcher m = page.matcher(url);
			assertTrue(url, m.matches());
			int id = detail.getResources().getIdentifier(m.group(1), "raw", detail.getPackageName());
			// The delimiter \\A makes the whole stream a single token, so next returns the entire
			// page.
			String html = new Scanner(detail.getResources().openRawResource(id), "UTF-8").useDelimiter("\\A").next();
			// the page is the one about this topic
			assertTrue(url, html.contains("<title>" + label + "</title>"));
			seen.add(m.group(1));
		}
		// Twelve distinct page names mean no two topics open the same page.
		assertEquals(12, seen.size());
	}
}
