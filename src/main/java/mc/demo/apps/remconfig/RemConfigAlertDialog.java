package mc.demo.apps.remconfig;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mc.demo.apps.remconfig.classes.RemConfigAlertDialogListener;

/**
 * Warning dialog that shows one string resource and tells the host activity when it is confirmed;
 * the host activity must implement RemConfigAlertDialogListener or the confirm click throws
 * ClassCastException.
 */
public class RemConfigAlertDialog extends DialogFragment {
	
	int _messageId;

	/**
	 * This is a static initialize method that takes a message to show to open a
	 * new DialogFragment.
	 * 
	 * @param messageId
	 * @return a new instance of RemConfigAlertDialog fragment with message id stored into a
	 *         bundle.
	 */
	static RemConfigAlertDialog newInstance(int messageId) {
		RemConfigAlertDialog fragment = new RemConfigAlertDialog();
		
		//Store arguments into a bundle to be read when the dialog is created
		Bundle b = new Bundle();
		// Kept in the arguments bundle so the message survives the fragment being recreated, for
		// example on rotation.
		b.putInt("messageId", messageId);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The message resource id is read back here each time the fragment is created, so
		// instances not built by newInstance have no arguments and fail.
		_messageId = getArguments().getInt("messageId");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.layout_alert_dialog, container);
	    
        // Set dialog title
        this.getDialog().setTitle(getResources().getString(R.string.text_msg_warning));
        
        //Set text message
        TextView txtMessage = (TextView) view.findViewById(R.id.txtAlertMessage);
        txtMessage.setText(_messageId);
        
        //Use this listener to notify activity 
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirmAlert);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				((RemConfigAlertDialogListener) getActivity()).onCloseAlertDialog();
				// The listener is notified before the dialog closes.
				getDialog().dismiss();
			}
		});
        return view;
	}
}
