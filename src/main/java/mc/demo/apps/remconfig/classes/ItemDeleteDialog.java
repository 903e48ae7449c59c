/*
 * Confirmation dialog for deleting one device. newInstance parcels the DeviceMetaData into the
 * arguments; onCreateView unparcels it, titles the dialog with the device name and, on OK, hands
 * its id to the host activity before dismissing. The fragment must be made through newInstance,
 * because onCreateView reads the "device" argument without a fallback.
 */
package mc.demo.apps.remconfig.classes;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.remconfig.R;

/**
 * Asks to confirm the deletion of a device; on OK the host activity, an ItemDialogDeleteListener,
 * gets the device's id.
 */
public class ItemDeleteDialog extends DialogFragment {

	public static ItemDeleteDialog newInstance(DeviceMetaData device) {
		ItemDeleteDialog f = new ItemDeleteDialog();
		Bundle b = new Bundle();
		b.putParcelable("device", device);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments, which Android restores with the fragment, so the device is
		// still there after recreation.
		final DeviceMetaData device = getArguments().getParcelable("device");
		View v = inflater.inflate(R.layout.layout_delete_device_dialog, container);
		getDialog().setTitle(device.getName());

		v.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ItemDialogDeleteListener) getActivity()).OnFinishDialog(device.getID());
				getDialog().dismiss();
			}
		});

		v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return v;
	}
}
