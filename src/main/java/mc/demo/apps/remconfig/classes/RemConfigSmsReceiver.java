/*
 * Handles incoming SMS broadcasts by decoding each PDU in the intent. When the application holds a
 * current device whose phone number occurs within the sender address, it aborts the broadcast and
 * passes the text to that device's newSms. The match uses contains, so a stored "12345" matches a
 * sender "+0012345". A message split across several PDUs reaches newSms as several separate calls.
 */
package mc.demo.apps.remconfig.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import mc.demo.apps.remconfig.RemConfigApplication;

public class RemConfigSmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Retrieves a map of extended data from the intent.
		final Bundle bundle = intent.getExtras();

		if (bundle != null) {

			final Object[] pdusObj = (Object[]) bundle.get("pdus");

			for (int i = 0; i < pdusObj.length; i++) {

				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
				String senderNum = currentMessage.getOriginatingAddress();
				String message = currentMessage.getMessageBody().toString();

					if ((((RemConfigApplication) context.getApplicationContext()).getRemHD() != null) 
							&&
							(senderNum.contains(((RemConfigApplication) context.getApplicationContext()).getRemHD().getPhoneNumber())) ) {
						abortBroadcast();
						((RemConfigApplication) context.getApplicationContext()).getRemHD().newSms(message);
					}
			}

		}
	}
}
