package mc.demo.apps.remconfig;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mc.demo.apps.remconfig.classes.SendCommandListener;

/**
 * Tells which command SMS is about to be sent, "COM_FS" (out of service) or "COM_IS" (back in
 * service); Send asks the host activity, which must implement SendCommandListener, to send it and
 * Cancel only closes.
 */
public class RemConfigSendCommandDialog extends DialogFragment {

	String _command;

	static RemConfigSendCommandDialog newInstance(String command) {
		RemConfigSendCommandDialog fragment = new RemConfigSendCommandDialog();

		Bundle b = new Bundle();
		b.putString("command", command);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_command = getArguments().getString("command");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_prepare_sms_command_dialog, container);

		this.getDialog().setTitle(getResources().getString(R.string.app_name));

		// Any command other than "COM_FS" is the put-in-service one.
		final boolean outOfService = _command.equals("COM_FS");

		TextView txtMessage = (TextView) view.findViewById(R.id.txtAlertMessage);
		txtMessage.setText(outOfService ? R.string.text_msg_put_outofservice : R.string.text_msg_put_inservice);

		Button btnSend = (Button) view.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (outOfService) {
					((SendCommandListener) getActivity()).onSendPutOutOfServiceSms();
				} else {
					((SendCommandListener) getActivity()).onSendPutInServiceSms();
				}
				getDialog().dismiss();
			}
		});

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return view;
	}
}
