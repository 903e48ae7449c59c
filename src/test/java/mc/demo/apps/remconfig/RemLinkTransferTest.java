/*
 * Runs whole RemLink transfers end to end. Each test writes a data file for RemLinkStub, starts it
 * on a local port, stores matching RemLink settings and seeds one device. It then walks from the
 * main list to the configuration screen and on to the download or upload screen. No system runs
 * services here, so openTransfer creates TCPListenerService, registers its binder for bindService
 * and calls onBind after the screen is set up; stop unbinds it and closes the stub. Results are
 * read from the screen's line list, the progress dialog, the database, the application's RemHD
 * sent flag and the values the stub ends up holding.
 */
package mc.demo.apps.remconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.database.DeviceVersionMetaData;
import mc.demo.apps.database.RemConfigDataBase;
import remlink.RemLinkStub;

/**
 * Download and upload through RemLink from the app's start (main list -> device -> configuration
 * screen -> menu -> PrepareSmsDialog's Continue), against the RemLink and device stand-in of
 * stubs/remlink on 127.0.0.1. The screens' timers run in real time, so each test takes seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class RemLinkTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created by start; serves the data file to downloads and receives uploaded values.
	 */
	private RemLinkStub stub;
	/**
	 * Created anew by each openTransfer and kept so stop and the closed-screen test can unbind it.
	 */
	private TCPListenerService service;
	/**
	 * Configuration screen built by openConfiguration; paused while a transfer screen runs and
	 * resumed by the tests to see results.
	 */
	private ActivityController<DeviceConfigurationActivity> conf;
	/**
	 * Controller of the latest transfer screen, kept so a test can pause, stop and destroy it.
	 */
	private ActivityController<? extends Activity> transfer;

	private static RemConfigApplication app() {
		return (RemConfigApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		// The null checks cover a test that fails before start or openTransfer has run.
		if (service != null)
			service.onUnbind(null);
		if (stub != null)
			stub.close();
	}

	@Test
	public void downloadLogsInByItselfStoresTheDeviceConfigurationAndTheScreenShowsIt() throws Exception {
		// true marks the account as default, so the download screen sends the stored login without
		// the user typing it.
		start(shipped(), true);
		// The local copy holds an edited value and is marked not sent, so the download must
		// replace it with the stub's data.
		storeDevice(shipped().replace("Pump station north", "Edited, not sent"), false);
		Activity screen = openTransfer(R.id.menu_load_configuration, DownLoadConfigurationActivity.class);
		await(screen::isFinishing, 40);

		// The login exchange comes first and in order: LOGIN, the stored user name, then PASSWORD.
		assertEquals(Arrays.asList("LOGIN", "user", "PASSWORD"), lines(screen).subList(0, 3));
		assertTrue(lines(screen).contains("CONNECTED"));
		RemConfigDataBase db = app().getDatabase();
		// Every query uses device id 1, the id storeDevice also writes for the only device.
		assertEquals(7, db.fetchADeviceConfiguration("1").getCount());
		Cursor version = first(db.fetchDeviceVersion("1"));
		assertEquals("12", text(version, DeviceVersionMetaData.CONFIGURATION_VERSION));
		assertEquals("4.1.3", text(version, DeviceVersionMetaData.FIRMWARE_VERSION));
		Cursor device = first(db.fetchDevices());
		assertEquals("RemHD-GSM", text(device, DeviceMetaData.CLASS_NAME));
		assertNotNull(text(device, DeviceMetaData.LAST_CONTACT_DATE));
		assertTrue(app().getRemHD().isSent());

		// Resuming the paused configuration screen makes it reload and group the downloaded
		// parameters.
		conf.resume();
		assertEquals(3, parameters().getGroupCount());
		List<String> values = new ArrayList<>();
		for (int g = 0; g < parameters().getGroupCount(); g++)
			for (int c = 0; c < parameters().getChildrenCount(g); c++)
				values.add(((DeviceConfigurationMetaData) parameters().getChild(g, c)).getValue());
		assertEquals(7, values.size());
		assertTrue(values.contains("Pump station north"));
		assertEquals("", conf.get().getActionBar().getSubtitle().toString());
	}

	@Test
	public void typedLoginThenAFirmwareFailingTheCheckWarnsAndStoresNothing() throws Exception {
		// Only the firmware field of the VERSION line changes, and the account is not default, so
		// both login answers must be typed.
		start(shipped().replace("VERSION|12|4.1.3|", "VERSION|12|3.0.0|"), false);
		storeDevice(null, true);
		Activity screen = openTransfer(R.id.menu_load_configuration, DownLoadConfigurationActivity.class);
		// The send button is enabled once input is expected; at that point only LOGIN is listed.
		await(screen.findViewById(R.id.send_button)::isEnabled, 10);
		assertEquals(Arrays.asList("LOGIN"), lines(screen));
		type(screen, "user");
		await(() -> lines(screen).contains("PASSWORD"), 10);
		type(screen, "pass");
		await(() -> screen.getFragmentManager().findFragmentByTag("rem_config_alert_dialog") != null, 30);

		DialogFragment alert = (DialogFragment) screen.getFragmentManager().findFragmentByTag("rem_config_alert_dialog");
		assertEquals(screen.getString(R.string.text_msg_invalid_version),
				((TextView) alert.getView().findViewById(R.id.txtAlertMessage)).getText().toString());
		RemConfigDataBase db = app().getDatabase();
		assertEquals(0, db.fetchADeviceConfiguration("1").getCount());
		assertEquals(0, db.fetchDeviceVersion("1").getCount());
		// The class name is still unset, as nothing from the refused download was stored.
		assertNull(text(first(db.fetchDevices()), DeviceMetaData.CLASS_NAME));
		alert.getView().findViewById(R.id.btnConfirmAlert).performClick();
		// Confirming the alert closes the transfer screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void uploadSendsTheEditedValueAndAsksToPutTheDeviceBackInService() throws Exception {
		start(shipped(), true);
		storeDevice(shipped(), true);
		openConfiguration();
		// the user opens the group Site and edits its parameter
		ExpandableListView list = (ExpandableListView) conf.get().findViewById(R.id.lvExp);
		// Group order is not assumed; the loop searches for the index of Site.
		int site = 0;
		while (!"Site".equals(parameters().getGroup(site)))
			site++;
		// On a collapsed list the flat position equals the group index, so this click expands
		// Site.
		list.performItemClick(null, site, site);
		// Once Site is expanded, flat position site + 1 is its first child, the parameter edited
		// below.
		list.performItemClick(null, site + 1, 0);
		idle();
		DialogFragment edit = (DialogFragment) conf.get().getFragmentManager().findFragmentByTag("rem_config_item_configuration_dialog");
		((EditText) edit.getView().findViewById(R.id.edtItemValue)).setText("Pump station south");
		edit.getView().findViewById(R.id.btnOk).performClick();
		// A local edit marks the configuration unsent until an upload succeeds.
		assertFalse(app().getRemHD().isSent());

		Activity screen = openTransfer(R.id.menu_send_configuration, UpLoadConfigurationActivity.class);
		// a position packet before the upload proves nothing
		app().getRemHD().newPacket(RemLinkStub.seal("100200|3|017|H|RemHD-GSM|Position|4527300N|0091100E"));
		await(screen::isFinishing, 40);
		// The stub's value for P20 is the one typed above, so the upload carried the edit.
		assertEquals("Pump station south", stub.value("P20"));
		assertTrue(app().getRemHD().isSent());
		// The version row's SENT column holds the text 1.
		assertEquals("1", text(first(app().getDatabase().fetchDeviceVersion("1")), DeviceVersionMetaData.SENT));

		conf.resume();
		idle();
		// Back on the configuration screen after a successful upload, the put-in-service dialog is
		// shown.
		assertNotNull(conf.get().getFragmentManager().findFragmentByTag("rem_config_prepare_sms_put_inservice"));
	}

	@Test
	public void uploadStopsWithTheMismatchMessageWhenTheDeviceHasAnotherConfigurationVersion() throws Exception {
		// The stub reports configuration version 13 while the stored copy says 12.
		start(shipped().replace("VERSION|12|", "VERSION|13|"), true);
		// A locally changed value, so a completed upload would have changed the stub's value.
		storeDevice(shipped().replace("Pump station north", "Pump station south"), false);
		Activity screen = openTransfer(R.id.menu_send_configuration, UpLoadConfigurationActivity.class);
		String mismatch = screen.getString(R.string.text_msg_interrput_upload_for_mismatch);
		await(() -> {
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			return progress != null && mismatch.equals(String.valueOf(shadowOf(progress).getMessage()));
		}, 30);
		await(screen::isFinishing, 10);
		// The stub still holds the shipped value.
		assertEquals("Pump station north", stub.value("P20"));
		assertFalse(app().getRemHD().isSent());
	}

	@Test
	public void cancellingTheDownloadStopsItsStepsAndStoresNothing() throws Exception {
		start(shipped(), true);
		storeDevice(null, false);
		Activity screen = openTransfer(R.id.menu_load_configuration, DownLoadConfigurationActivity.class);
		String downloading = screen.getString(R.string.text_msg_downloading_parameter);
		// Waits until the parameter download is under way before cancelling its progress dialog.
		await(() -> progressMessage().startsWith(downloading), 30);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		long end = System.currentTimeMillis() + 10000;
		// Ten real seconds pass, so any step still scheduled would have had time to store data.
		await(() -> System.currentTimeMillis() > end, 11);
		// the canceled notice stays three seconds by the looper's clock, then the screen closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(screen::isFinishing, 2);
		assertEquals(0, app().getDatabase().fetchADeviceConfiguration("1").getCount());
		assertEquals(0, app().getDatabase().fetchDeviceVersion("1").getCount());
	}

	@Test
	public void aClosedTransferScreenRunsNoMoreSteps() throws Exception {
		start(shipped(), true);
		storeDevice(shipped(), true);
		for (Class<? extends Activity> screenClass : Arrays.asList(DownLoadConfigurationActivity.class, UpLoadConfigurationActivity.class)) {
			// Clears the remembered dialogs so progressMessage reads this round's dialog, not the
			// previous one's.
			ShadowAlertDialog.reset();
			Activity screen = openTransfer(screenClass == DownLoadConfigurationActivity.class ? R.id.menu_load_configuration : R.id.menu_send_configuration, screenClass);
			String waiting = screen.getString(R.string.text_msg_waiting_connection_of);
			// ST_CONNECTED is due a second after RemLink's CONNECTED line
			await(() -> lines(screen).contains("CONNECTED") && progressMessage().startsWith(waiting), 10);
			// The screen is torn down the way the system would do it, and the service loses its
			// client.
			transfer.pause().stop().destroy();
			service.onUnbind(null);
			long end = System.currentTimeMillis() + 2000;
			// Two real seconds give the step due after CONNECTED time to fire; the progress text
			// must still be the waiting message.
			await(() -> System.currentTimeMillis() > end, 3);
			assertTrue(progressMessage().startsWith(waiting));
			// openTransfer paused the configuration screen, so it is resumed before the next round
			// opens its menu.
			conf.resume();
		}
	}

	// ---- helpers ----

	private static String shipped() throws Exception {
		// The path is relative to the working directory, so the tests have to run from the project
		// root.
		return Files.readString(Path.of("stubs/remlink/device.cfg"));
	}

	/** Starts the stand-in on a free port with the given data file text and points the settings at it. */
	private void start(String dataFile, boolean defaultAccount) throws Exception {
		// TemporaryFolder.newFile fails when the name already exists; each test calls start once.
		File f = tmp.newFile("device.cfg");
		Files.writeString(f.toPath(), dataFile);
		// Port 0 leaves the choice to the stub; the port actually used is read back through
		// getPort.
		stub = RemLinkStub.start(0, "user", "pass", f);
		app().getSharedPreferences("rem_config_preferences", 0).edit()
				.putString("pref_remlink_address", "127.0.0.1")
				.putString("pref_remlink_port", String.valueOf(stub.getPort()))
				.putString("pref_remlink_username", "user")
				.putString("pref_remlink_password", "pass")
				.putString("pref_remlink_account_default", String.valueOf(defaultAccount)).commit();
	}

	/** Stores the device and, when a data file text is given, its version and parameters as a download would. */
	private static void storeDevice(String dataFile, boolean sent) {
		RemConfigDataBase db = app().getDatabase();
		DeviceMetaData device = new DeviceMetaData();
		device.setName("Pump north");
		device.setPhoneNumber("+393400000001");
		device.setApn("web.apn");
		device.setSecurityPassword("1234");
		db.insertADevice(device);
		if (dataFile == null)
			return;
		// Lines are split on pipes; for example VERSION|12|4.1.3| gives VERSION, 12 and 4.1.3,
		// because split drops trailing empty strings.
		for (String line : dataFile.split("\n")) {
			String[] f = line.trim().split("\\|");
			if (f[0].equals("VERSION")) {
				DeviceVersionMetaData version = new DeviceVersionMetaData();
				// Rows use device id 1, the id the one device inserted above is expected to get in
				// a fresh database.
				version.setDvcid("1");
				version.setConfigurationVersion(f[1]);
				version.setFirmwareVersion(f[2]);
				db.insertADeviceVersion(version);
			} else if (f.length == 7 && !line.startsWith("#")) {
				DeviceConfigurationMetaData p = new DeviceConfigurationMetaData();
				p.setDvcid("1");
				p.setGroupid(f[0]);
				p.setParamid(f[1]);
				p.setDescription(f[2]);
				p.setValue(f[3]);
				p.setMax(f[4]);
				p.setMin(f[5]);
				p.setMaxlength(f[6]);
				db.insertADeviceConfiguration(p);
			}
		}
		// The sent state is set last, once all rows exist.
		db.changeADeviceConfigurationState("1", sent);
	}

	/** The main list's first device tapped: the configuration screen it starts. */
	private void openConfiguration() {
		// A fresh main screen on each call; tapping row 0 starts the configuration screen, which
		// is built from the captured intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView devices = main.getListView();
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, devices.getAdapter().getItemId(0));
		conf = Robolectric.buildActivity(DeviceConfigurationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/**
	 * Menu item, then PrepareSmsDialog's Continue; builds the screen that starts. The system's part
	 * in binding: the service is created and handed to the screen's bindService, and its onBind
	 * (which connects to RemLink) runs once the screen listens for RemLink's lines.
	 */
	private <T extends Activity> T openTransfer(int menuItem, Class<T> screenClass) {
		if (conf == null)
			openConfiguration();
		shadowOf(conf.get()).clickMenuItem(menuItem);
		idle();
		DialogFragment prepare = (DialogFragment) conf.get().getFragmentManager().findFragmentByTag("rem_config_prepare_sms_dialog");
		prepare.getView().findViewById(R.id.btnContinue).performClick();
		Intent started = shadowOf(conf.get()).getNextStartedActivity();
		assertEquals(screenClass.getName(), started.getComponent().getClassName());
		// Pauses the configuration screen as the system would when the transfer screen comes to
		// the front.
		conf.pause();
		service = Robolectric.buildService(TCPListenerService.class).create().get();
		// Registers the real binder, so the screen's bindService receives this service instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), TCPListenerService.class), service.new TCPListenerBinder());
		ActivityController<T> controller = Robolectric.buildActivity(screenClass, started).setup();
		transfer = controller;
		service.onBind(started);
		return controller.get();
	}

	private static String progressMessage() {
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string when no dialog exists keeps the startsWith checks from throwing
		// NullPointerException.
		return progress == null ? "" : String.valueOf(shadowOf(progress).getMessage());
	}

	private ExpandableListAdapter parameters() {
		return ((ExpandableListView) conf.get().findViewById(R.id.lvExp)).getExpandableListAdapter();
	}

	/** The lines the transfer screen lists (RemLink's plain lines and what the user or the login sent). */
	private static List<String> lines(Activity screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			lines.add((String) adapter.getItem(i));
		return lines;
	}

	private static void type(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.editText)).setText(text);
		screen.findViewById(R.id.send_button).performClick();
	}

	private static Cursor first(Cursor c) {
		c.moveToFirst();
		return c;
	}

	private static String text(Cursor c, String column) {
		// getColumnIndex returns -1 for an unknown column name, and getString then fails.
		return c.getString(c.getColumnIndex(column));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real time pass for RemLink and the screens' timers, running the main looper, until done or the limit. */
	private static void await(BooleanSupplier done, int seconds) throws InterruptedException {
		// seconds * 1000L is computed as long; the looper runs after each 50 ms sleep, and the
		// assertion after the loop turns a timeout into a failure.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; idle())
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}
}
