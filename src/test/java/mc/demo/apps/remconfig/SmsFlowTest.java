/*
 * Drives the device screen end to end under Robolectric. openDevice stores one device and one
 * parameter, fills the RemLink settings and opens the screen from the main list. Each test then
 * taps menus or list rows, finds dialogs by fragment tag, reads the SMS handed to the SmsManager
 * shadow and answers through sms(), which builds a real SMS-DELIVER PDU. Because the flow's timers
 * run in real time, step() sleeps past each delay before draining the main looper, so the order
 * and lengths of the step calls follow the timers the flow is expected to arm.
 */
package mc.demo.apps.remconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.DeviceMetaData;

/**
 * The SMS exchanges of the device screen; the test plays the phone network (outgoing SMS are read
 * from the SmsManager shadow, the device's reply is an SMS_RECEIVED broadcast) and the flow's timers
 * run in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsFlowTest {

	/**
	 * Stored as the device's number; sent() checks that each outgoing SMS goes here, and replies
	 * come from it or from its "+39" form.
	 */
	static final String PHONE = "3331234567";

	/**
	 * Kept so a test can pause, resume or destroy the device screen later.
	 */
	ActivityController<DeviceConfigurationActivity> controller;
	DeviceConfigurationActivity activity;

	@Test
	public void connectionSmsBeforeUploadShowsTheReplyAndContinueSkipsIt() throws Exception {
		openDevice();
		shadowOf(activity).clickMenuItem(R.id.menu_send_configuration);
		DialogFragment prepare = dialog("rem_config_prepare_sms_dialog");
		assertEquals("****** CONFM 127.0.0.1 5000 op secret web.it", text(prepare, R.id.txtSmsText));
		click(prepare, R.id.btnSend);
		step(1000);
		// The SMS itself carries the device's security password "123456" where the preview showed
		// the mask, and it goes out only after the send timer.
		assertEquals("123456 CONFM 127.0.0.1 5000 op secret web.it", sent(PHONE));
		step(3000);
		// The reply comes in the international form of the number; a stranger writes right after.
		sms("+39" + PHONE, "CONFM OK");
		sms("+393330000000", "HELLO");
		step(1000);
		step(2000);
		// Only "CONFM OK" is shown, so the stranger's HELLO from another number is not taken as
		// the reply.
		DialogFragment reply = dialog("rem_config_show_sms_dialog");
		assertEquals("CONFM OK", text(reply, R.id.txtSmsText));
		step(200);
		click(reply, R.id.btnExit);
		// Exit after the connection reply leads to the upload screen.
		assertEquals(UpLoadConfigurationActivity.class.getName(), nextStarted());

		// Clearing the last sent SMS lets the assertNull below prove that Continue sends nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		shadowOf(activity).clickMenuItem(R.id.menu_load_configuration);
		// Continue on the prepare dialog skips the connection SMS and starts the download screen
		// directly.
		click(dialog("rem_config_prepare_sms_dialog"), R.id.btnContinue);
		assertEquals(DownLoadConfigurationActivity.class.getName(), nextStarted());
		step(1000);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void cancellingTheProgressAfterTheReplyEndsTheFlowOnce() throws Exception {
		openDevice();
		shadowOf(activity).clickMenuItem(R.id.menu_send_configuration);
		click(dialog("rem_config_prepare_sms_dialog"), R.id.btnSend);
		step(1000);
		step(3000);
		sms(PHONE, "CONFM OK");
		step(1000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Cancels right after the reply is in; the waits that follow give any timer the flow still
		// has pending a chance to fire, and the dialog must stay closed.
		progress.cancel();
		step(500);
		step(200);
		step(2000);
		step(200);
		assertFalse(progress.isShowing());
	}

	@Test
	public void longPressSendsOneParameterAndAParamSetReplyEndsInSuccess() throws Exception {
		openDevice();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lvExp);
		// A long press on the second visible row of the expandable list asks whether to send that
		// single item.
		list.getChildAt(1).performLongClick();
		click(dialog("rem_config_send_single_item_dialog"), R.id.btnExit);
		// The sent text names P1 with the value 5 that openDevice stored.
		assertEquals("PARAM SET P1 5", sent(PHONE));
		step(3000);
		sms(PHONE, "PARAM SET P1 5 OK");
		step(1000);
		step(2000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A reply that repeats the command with OK ends with the success message inside the
		// progress dialog.
		assertEquals(activity.getString(R.string.text_msg_configuration_successful),
				((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		step(200);
	}

	@Test
	public void outOfServiceAsksAndSendsComFsThenComIsAfterAnUpload() throws Exception {
		openDevice();
		shadowOf(activity).clickMenuItem(R.id.menu_set_outofservice);
		DialogFragment ask = dialog("rem_config_prepare_sms_outofservice_dialog");
		assertEquals(activity.getString(R.string.text_msg_put_outofservice), text(ask, R.id.txtAlertMessage));
		click(ask, R.id.btnSend);
		// Unlike the connection SMS, this one goes out at once on Send, with no step in between.
		assertEquals("COM FS", sent(PHONE));
		step(3000);
		sms(PHONE, "COM FS OK");
		step(1000);
		step(2000);
		DialogFragment reply = dialog("rem_config_show_sms_dialog");
		assertEquals("COM FS OK", text(reply, R.id.txtSmsText));
		// The out-of-service reply dialog hides its Exit button.
		assertEquals(View.GONE, reply.getDialog().findViewById(R.id.btnExit).getVisibility());
		step(200);

		// The upload screen ends by flagging the device out of service, then this screen resumes.
		((RemConfigApplication) activity.getApplication()).getRemHD().setOutOfService(true);
		// Pausing and resuming runs the screen's resume path again, which now offers the
		// in-service SMS.
		controller.pause().resume();
		ask = dialog("rem_config_prepare_sms_put_inservice");
		assertEquals(activity.getString(R.string.text_msg_put_inservice), text(ask, R.id.txtAlertMessage));
		click(ask, R.id.btnSend);
		assertEquals("COM IS", sent(PHONE));
		step(3000);
		controller.pause().stop().destroy();
	}

	/** Stores a device with one parameter, sets RemLink up and taps the device in the main list. */
	private void openDevice() {
		RemConfigApplication app = (RemConfigApplication) RuntimeEnvironment.getApplication();
		DeviceMetaData device = new DeviceMetaData();
		device.setName("Pump");
		device.setPhoneNumber(PHONE);
		device.setApn("web.it");
		device.setSecurityPassword("123456");
		app.getDatabase().insertADevice(device);
		DeviceConfigurationMetaData param = new DeviceConfigurationMetaData();
		param.setDvcid("1");
		param.setParamid("P1");
		param.setGroupid("A");
		param.setDescription("Rate");
		param.setValue("5");
		param.setMax("10");
		param.setMin("0");
		param.setMaxlength("2");
		app.getDatabase().insertADeviceConfiguration(param);
		// These settings supply the fields of the CONFM text checked in the first test.
		app.getSharedPreferences("rem_config_preferences", 0).edit()
				.putString("pref_remlink_address", "127.0.0.1").putString("pref_remlink_port", "5000")
				.putString("pref_remlink_username", "op").putString("pref_remlink_password", "secret").commit();

		// setup brings the main screen to resumed; idle lets its list fill before the first row is
		// clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ListView list = main.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The intent the tap fired is reused, so the device screen starts with the same extras.
		Intent next = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(DeviceConfigurationActivity.class, next).setup();
		activity = controller.get();
		idle();
	}

	/** Plays the phone network: an ordered SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU. */
	private void sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The '+' is dropped from the digits; it only sets the type-of-address byte below.
		String digits = from.replace("+", "");
		pdu.write(0);
		pdu.write(0x04);
		// The address length counts digits, not bytes: "+393331234567" gives 12.
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		// Digits go in swapped pairs, padded with F when the count is odd: "3331234567" yields
		// 0x33, 0x13, 0x32, 0x54, 0x76.
		String bcd = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < bcd.length(); i += 2) {
			pdu.write(Character.digit(bcd.charAt(i + 1), 16) << 4 | Character.digit(bcd.charAt(i), 16));
		}
		pdu.write(new byte[] {0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 9);
		// The length byte counts characters, the seven-bit units the packing below emits.
		pdu.write(text.length());
		// Packs each character as seven bits, low bits first: "CONFM OK" is 8 characters, 56 bits,
		// exactly 7 bytes with bits back at 0; "HELLO" is 35 bits, 4 full bytes with 3 bits left
		// over.
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
				pdu.write(acc & 0xFF);
			}
		}
		// A partial last byte still goes out.
		if (bits > 0) {
			pdu.write(acc);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
		intent.putExtra("format", "3gpp");
		// Sent ordered, as the platform delivers SMS_RECEIVED; idle runs the receivers before
		// returning.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		idle();
	}

	private static String sent(String to) {
		// Reads the last SMS handed to SmsManager; if none was sent, p is null and the next call
		// throws.
		ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(to, p.getDestinationAddress());
		return p.getText();
	}

	private String nextStarted() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private DialogFragment dialog(String tag) {
		// Idles first so fragment transactions posted by the last action are committed; an unknown
		// tag gives null.
		idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private static String text(DialogFragment f, int id) {
		return ((TextView) f.getDialog().findViewById(id)).getText().toString();
	}

	private static void click(DialogFragment f, int id) {
		f.getDialog().findViewById(id).performClick();
		// Runs whatever the click posted before the test checks the result.
		idle();
	}

	/** Lets a state-machine timer of aDelay ms fire, then runs what it posted. */
	private static void step(long aDelay) throws InterruptedException {
		// The extra 500 ms gives the timer time to post its work before the looper is drained.
		Thread.sleep(aDelay + 500);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
