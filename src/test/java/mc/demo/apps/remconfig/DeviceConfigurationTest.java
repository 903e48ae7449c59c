/*
 * Robolectric tests for the device configuration screen. Each test starts from a database holding
 * one device "Pump" with its version row and two parameters in group G1. Helpers run the main
 * looper, find dialogs by fragment tag, read what the list's adapter and rows show, and query the
 * database for what a dialog stored. Menu state is checked by building a fresh menu and running
 * the activity's create and prepare callbacks.
 */
package mc.demo.apps.remconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.database.DeviceVersionMetaData;
import mc.demo.apps.database.FavoriteMetaData;
import mc.demo.apps.database.RemConfigDataBase;

/**
 * The device configuration screen, opened as a user does: MainActivity's list, a tap on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {

	/**
	 * Fragment tag of the parameter value dialog; tap finds the dialog by it.
	 */
	private static final String ITEM_DIALOG = "rem_config_item_configuration_dialog";
	private RemConfigApplication app;
	private RemConfigDataBase db;
	private ActivityController<DeviceConfigurationActivity> controller;

	@Before
	public void storeDevice() {
		app = (RemConfigApplication) RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the RemLink settings are in place before any activity is
		// built.
		app.getSharedPreferences("rem_config_preferences", 0).edit()
				.putString("pref_remlink_address", "127.0.0.1").putString("pref_remlink_port", "9000")
				.putString("pref_remlink_username", "user").putString("pref_remlink_password", "pwd").commit();
		db = app.getDatabase();
		DeviceMetaData device = new DeviceMetaData();
		device.setName("Pump");
		device.setPhoneNumber("5550001");
		// The first device inserted; the version row and parameters use dvcid "1", so this insert
		// must get id 1 in the fresh database.
		db.insertADevice(device);
		DeviceVersionMetaData version = new DeviceVersionMetaData();
		version.setDvcid("1");
		version.setConfigurationVersion("2");
		version.setFirmwareVersion("5");
		version.setBootVersion("1");
		version.setIdentification("X");
		version.setSerialNumber("S9");
		db.insertADeviceVersion(version);
		// P1 is numeric with range 0 to 100 and at most 3 characters; P2 has max and min both "0"
		// and at most 4 characters.
		storeParameter("P1", "Rate", "5", "100", "0", "3");
		storeParameter("P2", "Name", "abc", "0", "0", "4");
	}

	private void storeParameter(String id, String description, String value, String max, String min, String maxLength) {
		DeviceConfigurationMetaData p = new DeviceConfigurationMetaData();
		p.setDvcid("1");
		p.setGroupid("G1");
		p.setParamid(id);
		p.setDescription(description);
		p.setValue(value);
		p.setMax(max);
		p.setMin(min);
		p.setMaxlength(maxLength);
		db.insertADeviceConfiguration(p);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as fragment transactions and posted UI
		// updates, so dialogs and refreshed rows exist before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app, taps the device in the main list and builds the screen that tap starts. */
	private DeviceConfigurationActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		// Clicks position 0 through the list's own listener, with a row view the adapter builds;
		// that row is the single device stored in storeDevice.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Under Robolectric the click only records the intent, so the screen is built from that
		// same intent and gets whatever extras MainActivity put in it.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceConfigurationActivity.class.getName(), started.getComponent().getClassName());
		// Kept in the field so a test can pause and resume the screen around a delivered result.
		controller = Robolectric.buildActivity(DeviceConfigurationActivity.class, started).setup();
		idle();
		return controller.get();
	}

	private static Dialog dialog(Activity activity, String tag) {
		idle();
		// Returns null when no fragment carries the tag, so a caller can tell that a dialog never
		// opened.
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		return fragment == null ? null : fragment.getDialog();
	}

	/** Taps the parameter at the given position of the first group and returns its dialog. */
	private Dialog tap(DeviceConfigurationActivity screen, int child) {
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvExp);
		// Packs group 0 and the child index, then converts to a flat position that counts the
		// group header; with G1 open, child 0 is flat position 1.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		return dialog(screen, ITEM_DIALOG);
	}

	private static void ok(Dialog dialog) {
		// Lets queued work run after the click, so a dialog that closes or a list that refreshes
		// has done so before the next check.
		dialog.findViewById(R.id.btnOk).performClick();
		idle();
	}

	private static AutoCompleteTextView valueField(Dialog dialog) {
		return (AutoCompleteTextView) dialog.findViewById(R.id.edtItemValue);
	}

	/**
	 * Scans every stored parameter of device 1 for the id and returns its value, or null when none
	 * matches.
	 */
	private String storedValue(String paramId) {
		Cursor c = db.fetchADeviceConfiguration("1");
		while (c.moveToNext()) {
			if (c.getString(c.getColumnIndex(DeviceConfigurationMetaData.PARAMID)).equals(paramId)) {
				return c.getString(c.getColumnIndex(DeviceConfigurationMetaData.VALUE));
			}
		}
		return null;
	}

	/** "group: description=value, ..." for every group of the list the screen shows. */
	private static String shownList(DeviceConfigurationActivity screen) {
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvExp);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Builds fresh views with a null convertView, so the text comes from the adapter's
			// data rather than from rows on screen.
			View group = adapter.getGroupView(g, list.isGroupExpanded(g), null, list);
			// E.g. one open group G1 holding P1 and P2 gives "G1 (open): Rate=5 Name=abc;".
			shown.append(((TextView) group.findViewById(R.id.lblListHeader)).getText()).append(list.isGroupExpanded(g) ? " (open):" : ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				shown.append(' ').append(((TextView) row.findViewById(R.id.lblListItem)).getText())
						.append('=').append(((TextView) row.findViewById(R.id.lblListItemValue)).getText());
			}
			shown.append(';');
		}
		return shown.toString();
	}

	/** The value that the list's own row shows for the given parameter of the first group. */
	private static CharSequence rowValue(DeviceConfigurationActivity screen, int child) {
		idle();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvExp);
		// getChildAt counts only attached rows from the first visible one, hence the shift by
		// getFirstVisiblePosition; unlike shownList this reads the row really on screen, so it
		// proves the list was refreshed.
		View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)) - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(R.id.lblListItemValue)).getText();
	}

	private static boolean visible(Activity screen, int itemId) {
		// A new RoboMenu run through both callbacks reflects the activity's state at this moment,
		// not a menu built earlier.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(itemId).isVisible();
	}

	@Test
	public void showsParametersByGroupWithTheNotSentNotice() {
		// Marks device 1's configuration as not sent before opening, so the notice shows from the
		// start.
		db.changeADeviceConfigurationState("1", false);
		DeviceConfigurationActivity screen = open();
		// the SMS permissions are asked for at once: only one request can be pending
		assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS),
				Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));

		assertEquals("Pump", screen.getActionBar().getTitle());
		assertEquals("G1 (open): Rate=5 Name=abc;", shownList(screen));
		CharSequence subtitle = screen.getActionBar().getSubtitle();
		assertEquals(screen.getString(R.string.text_msg_configuration_unsent), subtitle.toString());
		ForegroundColorSpan[] colors = ((Spanned) subtitle).getSpans(0, subtitle.length(), ForegroundColorSpan.class);
		// The notice is a Spanned; only its first ForegroundColorSpan is checked, and it must be
		// red.
		assertEquals(Color.RED, colors[0].getForegroundColor());
	}

	@Test
	public void editingAValueStoresItAndMarksTheConfigurationNotSent() {
		DeviceConfigurationActivity screen = open();
		// Without changeADeviceConfigurationState the subtitle is empty.
		assertEquals("", screen.getActionBar().getSubtitle().toString());
		Dialog dialog = tap(screen, 0);
		assertEquals("5", valueField(dialog).getText().toString());
		assertEquals("5", rowValue(screen, 0));

		valueField(dialog).setText("150");
		ok(dialog);
		// 150 is above P1's max of 100, so OK keeps the dialog open, sets the range as the field's
		// error and leaves the stored 5 alone.
		assertEquals("The value must be between 0 and 100", valueField(dialog).getError().toString());
		assertTrue(dialog.isShowing());
		assertEquals("5", storedValue("P1"));

		valueField(dialog).setText("42");
		// 42 lies within 0 to 100 and fits in 3 characters, so OK stores it, closes the dialog and
		// refreshes the row.
		ok(dialog);
		assertFalse(dialog.isShowing());
		assertEquals("42", storedValue("P1"));
		assertEquals("42", rowValue(screen, 0));
		// A real change clears the sent flag both on the in-memory device and in the version row,
		// whose SENT column then reads "0".
		assertFalse(app.getRemHD().isSent());
		assertEquals(screen.getString(R.string.text_msg_configuration_unsent), screen.getActionBar().getSubtitle().toString());
		Cursor version = db.fetchDeviceVersion("1");
		version.moveToFirst();
		assertEquals("0", version.getString(version.getColumnIndex(DeviceVersionMetaData.SENT)));
	}

	@Test
	public void valueRules() {
		DeviceConfigurationActivity screen = open();
		Dialog dialog = tap(screen, 0);
		// not a number, below the minimum, and longer than the maximum length
		valueField(dialog).setText("abc");
		ok(dialog);
		assertEquals(screen.getString(R.string.text_msg_numeric_field), valueField(dialog).getError().toString());
		valueField(dialog).setText("-1");
		ok(dialog);
		assertEquals("The value must be between 0 and 100", valueField(dialog).getError().toString());
		valueField(dialog).setText("12345");
		// The field itself cuts input to P1's max length of 3, so "12345" becomes "123" with no
		// error and no OK.
		assertEquals("123", valueField(dialog).getText().toString());
		assertTrue(dialog.isShowing());
		// None of the rejected entries reached the database.
		assertEquals("5", storedValue("P1"));
		// Cancel closes without storing; tap then opens a new dialog for the second row.
		dialog.findViewById(R.id.btnCancel).performClick();
		idle();

		// max and min both 0: any text goes; a change of case only leaves the configuration sent
		dialog = tap(screen, 1);
		valueField(dialog).setText("ABC");
		ok(dialog);
		assertFalse(dialog.isShowing());
		assertEquals("ABC", storedValue("P2"));
		assertTrue(app.getRemHD().isSent());
	}

	@Test
	public void favoriteIsSavedOfferedPickedAndDeleted() {
		DeviceConfigurationActivity screen = open();
		Dialog dialog = tap(screen, 0);
		View panel = dialog.findViewById(R.id.llFavorites);
		// The favorites panel starts hidden and btnAddToFav reveals it; OK then saves the entered
		// value with its description as a favorite of P1.
		assertFalse(panel.isShown());
		dialog.findViewById(R.id.btnAddToFav).performClick();
		assertTrue(panel.isShown());
		valueField(dialog).setText("20");
		((TextView) dialog.findViewById(R.id.txtFavoriteDesc)).setText("Night");
		ok(dialog);
		Cursor favorites = db.fetchFavoritesByParamId("P1");
		assertTrue(favorites.moveToFirst());
		assertEquals("Night", favorites.getString(favorites.getColumnIndex(FavoriteMetaData.DESCRIPTION)));
		assertEquals("20", favorites.getString(favorites.getColumnIndex(FavoriteMetaData.VALUE)));

		dialog = tap(screen, 0);
		AutoCompleteTextView field = valueField(dialog);
		// Typing "n" makes the field offer P1's one favorite, whose suggestion row shows
		// description and value.
		field.setText("n");
		ListAdapter suggestions = field.getAdapter();
		assertEquals(1, suggestions.getCount());
		View row = suggestions.getView(0, null, new FrameLayout(screen));
		assertEquals("Night", ((TextView) row.findViewById(R.id.txtFavDesc)).getText().toString());
		assertEquals("20", ((TextView) row.findViewById(R.id.txtFavValue)).getText().toString());
		// Clearing the text first shows that picking the suggestion, not typed text, fills in the
		// favorite's value 20.
		field.setText("");
		field.getOnItemClickListener().onItemClick(null, row, 0, 0);
		assertEquals("20", field.getText().toString());

		// The delete icon in the suggestion row removes the favorite from the database at once,
		// with no OK.
		row.findViewById(R.id.imgDeleteFav).performClick();
		assertEquals(0, db.fetchFavoritesByParamId("P1").getCount());
	}

	@Test
	public void saveFavoriteWritesTheConfigurationFile() throws Exception {
		DeviceConfigurationActivity screen = open();
		shadowOf(screen).clickMenuItem(R.id.menu_save_favorite);
		Dialog dialog = dialog(screen, "dialog");
		((TextView) dialog.findViewById(R.id.edtFileName)).setText("BASE");
		ok(dialog);

		// One CRLF-ended line per record: the VERSION line carries configuration 2, firmware 5,
		// boot 1, identification X and serial S9 from storeDevice, then one line per parameter in
		// the CnfParam field order. The typed name gets a .CFG suffix in the app's files
		// directory.
		assertEquals("VERSION|2|5|1|X|S9\r\nG1|P1|Rate|5|100|0|3\r\nG1|P2|Name|abc|0|0|4\r\n",
				new String(Files.readAllBytes(new File(screen.getFilesDir(), "BASE.CFG").toPath()), "UTF-8"));
	}

	@Test
	public void loadFavoriteShowsAFileAndMenuReturnsToTheDatabase() throws Exception {
		FileWriter file = new FileWriter(new File(app.getFilesDir(), "OLD.CFG"));
		// Same format as a saved favorite, with configuration version 7 so the file list's version
		// column can be checked.
		file.write("VERSION|7|5|1|X|S9\r\nG2|P9|Mode|on|0|0|0\r\n");
		file.close();
		DeviceConfigurationActivity screen = open();
		// While the screen shows the database, the save-configuration item is hidden.
		assertFalse(visible(screen, R.id.menu_save_configuration));

		shadowOf(screen).clickMenuItem(R.id.menu_load_favorite);
		// The menu starts the file list for a result; Robolectric does not run it, so the test
		// builds FavoritesFileListActivity from that intent.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		FavoritesFileListActivity files = Robolectric.buildActivity(FavoritesFileListActivity.class, request).setup().get();
		View row = files.getListAdapter().getView(0, null, files.getListView());
		assertEquals("OLD.CFG", ((TextView) row.findViewById(R.id.txtFileName)).getText().toString());
		assertEquals("7", ((TextView) row.findViewById(R.id.txtVersionConfiguration)).getText().toString());

		row.findViewById(R.id.lLayoutViewFile).performClick();
		Dialog content = dialog(files, "dialog");
		// The viewer shows the lines with LF endings, where the file holds CRLF.
		assertEquals("VERSION|7|5|1|X|S9\nG2|P9|Mode|on|0|0|0\n", ((TextView) content.findViewById(R.id.fileContent)).getText().toString());
		content.dismiss();

		// Tapping the file name picks the file: the list activity sets its result and finishes.
		row.findViewById(R.id.lLayoutFileName).performClick();
		assertTrue(files.isFinishing());
		// The result arrives between pause and resume, the order Android uses when returning to an
		// activity.
		controller.pause();
		shadowOf(screen).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		controller.resume();
		idle();
		// The screen now shows the file's parameters instead of the database's, offering
		// save-configuration and hiding save-favorite.
		assertEquals("G2 (open): Mode=on;", shownList(screen));
		assertTrue(visible(screen, R.id.menu_save_configuration));
		assertFalse(visible(screen, R.id.menu_save_favorite));

		// Choosing save-configuration brings back the stored G1 parameters and hides the item
		// again.
		shadowOf(screen).clickMenuItem(R.id.menu_save_configuration);
		idle();
		screen = controller.get();
		assertEquals("G1 (open): Rate=5 Name=abc;", shownList(screen));
		assertFalse(visible(screen, R.id.menu_save_configuration));
	}
}
