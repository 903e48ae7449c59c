/*
 * Drives MainActivity from a real start through Robolectric, stores devices directly through the
 * application's RemConfigDataBase, and reads results back from both the list's adapter and the
 * database. The helpers share the one controller field, so start must run before row, rows,
 * longPressAndChoose, editorFromNextIntent, dialogView or backToList. Work the screens hand to
 * other threads is awaited by sleeping and idling the paused main looper. Dialogs are reached
 * through their fragment tags only after idling, so that pending fragment transactions have been
 * applied.
 */
package mc.demo.apps.remconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.database.DeviceVersionMetaData;
import mc.demo.apps.database.RemConfigDataBase;

/**
 * The main screen's jobs, each driven from the app's start: list, new, edit, delete, search,
 * export/import, exit and tapping a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start and replaced on each call, so the helpers act on the most recently started
	 * screen.
	 */
	private ActivityController<MainActivity> controller;

	private static RemConfigDataBase db() {
		return ((RemConfigApplication) RuntimeEnvironment.getApplication()).getDatabase();
	}

	/** stores the devices given as name, phone number pairs, then starts the app */
	private MainActivity start(String... devices) {
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last name; start() with none leaves the database as it is.
		for (int i = 0; i < devices.length; i += 2)
			db().insertADevice(device(devices[i], devices[i + 1]));
		// the user grants the storage permissions the main screen asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup creates and resumes the screen at once, which is why the permission grant above
		// has to come first.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * APN and password come from the name, so device("Pump", "111") stores apn.Pump and pwPump,
	 * the values the edit test expects to see prefilled.
	 */
	private static DeviceMetaData device(String name, String phone) {
		DeviceMetaData d = new DeviceMetaData();
		d.setName(name);
		d.setPhoneNumber(phone);
		d.setApn("apn." + name);
		d.setSecurityPassword("pw" + name);
		return d;
	}

	/**
	 * Reads column 1 as the name and column 0 as the id; returns the first match when names
	 * repeat, and null when no device has that name.
	 */
	private static String idOf(String name) {
		try (Cursor c = db().fetchDevices()) {
			while (c.moveToNext())
				if (c.getString(1).equals(name))
					return c.getString(0);
			return null;
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** timers and filters run on real threads and post to the paused main looper */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about ten seconds, each followed by running the queued
		// main-looper work; the final assertion turns a timeout into a test failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private View row(int position) {
		ListView list = controller.get().getListView();
		idle();
		// getChildAt counts only attached children from the first visible one, so position 3 with
		// first visible position 2 gives child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private List<String> rows() {
		idle();
		ListView list = controller.get().getListView();
		List<String> shown = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// off screen are read too; each entry is the name, a space and the phone number.
			View r = list.getAdapter().getView(i, null, list);
			shown.add(((TextView) r.findViewById(R.id.name)).getText() + " "
					+ ((TextView) r.findViewById(R.id.phonenumber)).getText());
		}
		return shown;
	}

	private void longPressAndChoose(int position, int menuItemId) {
		ListView list = controller.get().getListView();
		assertTrue(list.showContextMenuForChild(row(position)));
		// the context menu dialog lists Edit and Delete; the user picks one
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Any id other than modifyChild picks the second item, which the context menu lists as
		// Delete.
		int index = menuItemId == R.id.modifyChild ? 0 : 1;
		shadowOf(menu).clickOnItem(index);
		idle();
	}

	/** types the query into the action bar's search view */
	private static void search(MainActivity main, String query) {
		// A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu to reach the search
		// view; setQuery with submit false changes the text without submitting it.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.mnuSearch).getActionView()).setQuery(query, false);
	}

	private DeviceEditActivity editorFromNextIntent() {
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(DeviceEditActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceEditActivity.class, next).setup().get();
	}

	private static void type(DeviceEditActivity edit, int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	private View dialogView(String tag) {
		// A tag with no fragment makes the cast yield null, and getView then throws
		// NullPointerException.
		idle();
		return ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag)).getView();
	}

	private void backToList() {
		// Pause and resume, as when returning from another screen; the tests expect the list to
		// show database changes made in the meantime.
		controller.pause().resume();
	}

	@Test
	public void listShowsStoredDevicesOrEmptyText() {
		MainActivity main = start();
		View empty = main.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(main.getString(R.string.text_msg_device_list_empty), ((TextView) empty).getText().toString());

		db().insertADevice(device("Valve", "222"));
		db().insertADevice(device("Pump", "111"));
		backToList();
		// Once rows exist the empty view is hidden, and the expected order puts Pump first
		// although Valve was inserted first.
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(List.of("Pump 111", "Valve 222"), rows());
	}

	@Test
	public void menuNewStoresTheDeviceAfterTheProgressDialog() throws Exception {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.mnuNew);
		DeviceEditActivity edit = editorFromNextIntent();
		type(edit, R.id.edtDeviceName, "Pump");
		type(edit, R.id.edtApn, "web.apn");
		type(edit, R.id.edtSecurityPassword, "1234");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(edit.getString(R.string.text_msg_mandatory_field),
				((EditText) edit.findViewById(R.id.edtPhoneNumber)).getError().toString());
		// Save with the phone number missing only sets the field error and opens no progress
		// dialog.
		assertNull(ShadowDialog.getLatestDialog());

		type(edit, R.id.edtPhoneNumber, "111");
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The editor finishes only after the progress dialog's background work, which needs real
		// time to pass.
		waitUntil(edit::isFinishing);
		backToList();
		assertEquals(List.of("Pump 111"), rows());
	}

	@Test
	public void contextMenuEditOpensTheFilledEditorAndSaveUpdates() throws Exception {
		start("Pump", "111");
		longPressAndChoose(0, R.id.modifyChild);
		DeviceEditActivity edit = editorFromNextIntent();
		assertEquals("Pump", ((EditText) edit.findViewById(R.id.edtDeviceName)).getText().toString());
		assertEquals("111", ((EditText) edit.findViewById(R.id.edtPhoneNumber)).getText().toString());
		assertEquals("apn.Pump", ((EditText) edit.findViewById(R.id.edtApn)).getText().toString());
		assertEquals("pwPump", ((EditText) edit.findViewById(R.id.edtSecurityPassword)).getText().toString());

		type(edit, R.id.edtDeviceName, "Pump 2");
		edit.findViewById(R.id.btnSave).performClick();
		// When editing an existing device, the save is treated as complete once the progress
		// dialog is dismissed.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		backToList();
		assertEquals(List.of("Pump 2 111"), rows());
	}

	@Test
	public void contextMenuDeleteAsksThenDeletesTheDeviceAndItsConfiguration() throws Exception {
		MainActivity main = start("Pump", "111", "Valve", "222");
		DeviceConfigurationMetaData param = new DeviceConfigurationMetaData();
		// A configuration row tied to Pump's id, so deleting Pump must remove it too.
		param.setDvcid(idOf("Pump"));
		param.setParamid("1");
		param.setGroupid("1");
		param.setDescription("param");
		db().insertADeviceConfiguration(param);

		longPressAndChoose(0, R.id.deleteChild);
		// Cancel in the confirm dialog leaves both devices listed.
		dialogView("rem_config_delete_item_dialog").findViewById(R.id.btnCancel).performClick();
		assertEquals(List.of("Pump 111", "Valve 222"), rows());

		// The id is read before the delete because idOf returns null once the device is gone.
		String pumpId = idOf("Pump");
		longPressAndChoose(0, R.id.deleteChild);
		dialogView("rem_config_delete_item_dialog").findViewById(R.id.btnOk).performClick();
		assertEquals(List.of("Valve 222"), rows());
		assertEquals(0, db().fetchADeviceConfiguration(pumpId).getCount());
		// the refreshed list still answers the search bar
		search(main, "zzz");
		waitUntil(() -> rows().isEmpty());
	}

	@Test
	public void searchFiltersByNameOrPhoneNumber() throws Exception {
		MainActivity main = start("Pump", "555111", "Valve", "666222");
		search(main, "valv");
		// valv matches Valve regardless of case, and a leading part of a phone number selects
		// Pump.
		waitUntil(() -> rows().equals(List.of("Valve 666222")));
		search(main, "5551");
		waitUntil(() -> rows().equals(List.of("Pump 555111")));
	}

	@Test
	public void exportThenImportBringsBackADeletedDevice() {
		MainActivity main = start("Pump", "111", "Valve", "222");
		// The export writes REMHD_CONFIG_BACKUP in the public Downloads folder; only a non-empty
		// file is checked.
		File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"REMHD_CONFIG_BACKUP");
		shadowOf(main).clickMenuItem(R.id.mnuExport);
		assertTrue(backup.length() > 0);

		// Valve is deleted outside the screen, so Import must restore it from the file written
		// above.
		db().deleteADevice(idOf("Valve"));
		shadowOf(main).clickMenuItem(R.id.mnuImport);
		idle();
		assertEquals(List.of("Pump 111", "Valve 222"), rows());
	}

	@Test
	public void exitByMenuOrByBackAndTheExitDialog() {
		MainActivity main = start();
		// Back does not finish the screen at once; it opens the exit dialog, whose Cancel keeps
		// the screen and whose Exit finishes it.
		main.onBackPressed();
		dialogView("rem_config_exit_dialog").findViewById(R.id.btnCancelExit).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		dialogView("rem_config_exit_dialog").findViewById(R.id.btnExit).performClick();
		assertTrue(main.isFinishing());

		main = start();
		shadowOf(main).clickMenuItem(R.id.mnuExit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void tapWarnsWithoutRemLinkSettingsElseOpensTheConfiguration() {
		// Valve has a downloaded version row, whose own _id differs from the device's
		db().insertADevice(device("Pump", "111"));
		db().insertADevice(device("Valve", "222"));
		DeviceVersionMetaData version = new DeviceVersionMetaData();
		version.setDvcid(idOf("Valve"));
		version.setConfigurationVersion("1");
		db().insertADeviceVersion(version);
		MainActivity main = start();
		ListView list = main.getListView();

		list.performItemClick(row(1), 1, list.getItemIdAtPosition(1));
		View alert = dialogView("rem_config_alert_dialog");
		assertEquals(main.getString(R.string.text_msg_invalid_settings),
				((TextView) alert.findViewById(R.id.txtAlertMessage)).getText().toString());
		alert.findViewById(R.id.btnConfirmAlert).performClick();
		// Confirming the warning starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		// commit writes synchronously, so the next tap already sees these settings.
		main.getSharedPreferences("rem_config_preferences", Context.MODE_PRIVATE).edit()
				.putString("pref_remlink_address", "127.0.0.1").putString("pref_remlink_port", "7000")
				.putString("pref_remlink_username", "user").putString("pref_remlink_password", "pw").commit();
		list.performItemClick(row(1), 1, list.getItemIdAtPosition(1));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceConfigurationActivity.class.getName(), next.getComponent().getClassName());
		// The stored selection is the device's id, not the id of Valve's version row.
		assertEquals(idOf("Valve"), main.getSharedPreferences("rem_config_preferences", Context.MODE_PRIVATE)
				.getString("pref_selected_id", null));
	}
}
