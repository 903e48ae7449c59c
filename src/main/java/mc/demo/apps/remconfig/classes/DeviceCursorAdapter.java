package mc.demo.apps.remconfig.classes;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.database.DeviceVersionMetaData;
import mc.demo.apps.remconfig.R;

/**
 * Binds a DEVICES LEFT OUTER JOIN DEVICEVERSIONS cursor to a device row, hidden views included.
 */
public class DeviceCursorAdapter extends SimpleCursorAdapter {

	public DeviceCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// the join holds _id twice and getColumnIndex("_id") gives the version row's one, so the
		// device's own id is read from the first column
		setViewText((TextView) view.findViewById(R.id.tableId), cursor.getString(0));
		setViewText((TextView) view.findViewById(R.id.name), cursor.getString(cursor.getColumnIndex(DeviceMetaData.NAME)));
		setViewText((TextView) view.findViewById(R.id.phonenumber), cursor.getString(cursor.getColumnIndex(DeviceMetaData.PHONENUMBER)));
		setViewText((TextView) view.findViewById(R.id.securitypassword), cursor.getString(cursor.getColumnIndex(DeviceMetaData.SECURITY_PASSWORD)));
		setViewText((TextView) view.findViewById(R.id.apn), cursor.getString(cursor.getColumnIndex(DeviceMetaData.APN)));
		setViewText((TextView) view.findViewById(R.id.sent), cursor.getString(cursor.getColumnIndex(DeviceVersionMetaData.SENT)));
		setViewText((TextView) view.findViewById(R.id.kind), cursor.getString(cursor.getColumnIndex(DeviceMetaData.CLASS_NAME)));
	}
}
