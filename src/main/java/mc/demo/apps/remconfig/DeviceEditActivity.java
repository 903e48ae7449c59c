/*
 * Edits one device record handed in through the launching intent's "DeviceSelected" extra and
 * writes it back to the application's database. onResume fills four text fields from the record,
 * onPause copies the field text back into it, and the save button validates the fields before
 * writing. A save needs all four fields to be non-empty. When it passes, a progress dialog is
 * shown, a Timer thread waits SAVE_DELAY_MS, and the database update is posted back to the main
 * thread through a Handler. Dismissing that dialog may then close the activity.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.database.RemConfigDataBase;

public class DeviceEditActivity extends Activity
{
	/**
	 * Taken from the application object in onCreate; the delayed save checks it for null and skips
	 * the update if it is missing.
	 */
	private RemConfigDataBase 	mDb;
	private ActionBar 			mActionBar;
	private EditText 			mNameEdt;
	private EditText 			mPhoneNumberEdt;
	private EditText 			mApnEdt;
	private EditText 			mSecurityPasswordEdt;
	private Button				mSaveBtn;
	private CharSequence 		mNameChr;
	private CharSequence 		mPhoneNumberChr;
	private CharSequence 		mApnChr;
	private CharSequence 		mSecurityPasswordChr;
	/**
	 * The record that onPause, the save button and updateADevice all work on; onCreate only sets a
	 * blank one, which onResume replaces with the intent's copy.
	 */
	private DeviceMetaData 		mDeviceData;
	/**
	 * Holds only the most recent save dialog, so that onDestroy can dismiss it.
	 */
	private ProgressDialog 		mProgressDlg;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_edit_device);
		mActionBar							= getActionBar();
		mNameEdt 							= (EditText) findViewById(R.id.edtDeviceName);
		mPhoneNumberEdt 					= (EditText) findViewById(R.id.edtPhoneNumber);
		mApnEdt 							= (EditText) findViewById(R.id.edtApn);
		mSecurityPasswordEdt 				= (EditText) findViewById(R.id.edtSecurityPassword);
		mSaveBtn 							= (Button)   findViewById(R.id.btnSave);
		// saveListener is a field initializer, so it is already set when the object is built,
		// before onCreate runs.
		mSaveBtn.setOnClickListener			(saveListener);
		
		mDb 								= ((RemConfigApplication) getApplication()).getDatabase();
		mDeviceData 						= new DeviceMetaData();
	}

	@Override
	protected void onResume() 
	{
		super.onResume					();

		// Reloaded on every resume; it is the same object that onPause wrote the fields into, so
		// the user's edits come back when the activity returns to the foreground.
		mDeviceData 					= getIntent().getParcelableExtra("DeviceSelected");
		// Each resume overwrites whatever text the views held with the record's values.
		mNameEdt.setText				(mDeviceData.getName());
		mPhoneNumberEdt.setText			(mDeviceData.getPhoneNumber());
		mApnEdt.setText					(mDeviceData.getApn());
		mSecurityPasswordEdt.setText	(mDeviceData.getSecurityPassword());
		
		mActionBar.setTitle				(R.string.app_name);
		mActionBar.setSubtitle			(R.string.title_activity_device_edit);
	}

	@Override
	protected void onDestroy ()
	{
		// A save still pending writes the device later; its dialog closes with this window.
		if (mProgressDlg != null)
			mProgressDlg.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
		// Only the in-memory record is updated here; nothing reaches the database until the save
		// button runs its timer.
		mDeviceData.setName				(mNameEdt.getText().toString());
		mDeviceData.setApn				(mApnEdt.getText().toString());
		mDeviceData.setSecurityPassword	(mSecurityPasswordEdt.getText().toString());
		mDeviceData.setPhoneNumber		(mPhoneNumberEdt.getText().toString());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true so a menu is shown, but no items are inflated into it.
		return true;
	}
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// Fields are checked in order: name, phone number, APN, then password. Only the first
			// empty one gets focus and the mandatory-field error, and the save stops there; a name
			// of "" is reported even if the other three are also empty.
			if (mNameEdt.getText().toString().length() == 0)
			{
				mNameEdt.setFocusableInTouchMode		(true);
				mNameEdt.requestFocus					();
				mNameEdt.setError						(DeviceEditActivity.this.getResources().getString(R.string.text_msg_mandatory_field));
				return;
			}

			if (mPhoneNumberEdt.getText().toString().length() == 0)
			{
				mPhoneNumberEdt.setFocusableInTouchMode	(true);
				mPhoneNumberEdt.requestFocus			();
				mPhoneNumberEdt.setError				(DeviceEditActivity.this.getResources().getString(R.string.text_msg_mandatory_field));
				return;
			}
			
			if (mApnEdt.getText().toString().length() == 0)
			{
				mApnEdt.setFocusableInTouchMode	(true);
				mApnEdt.requestFocus			();
				mApnEdt.setError				(DeviceEditActivity.this.getResources().getString(R.string.text_msg_mandatory_field));
				return;
			}

			if (mSecurityPasswordEdt.getText().toString().length() == 0)
			{
				mSecurityPasswordEdt.setFocusableInTouchMode	(true);
				mSecurityPasswordEdt.requestFocus				();
				mSecurityPasswordEdt.setError					(DeviceEditActivity.this.getResources().getString(R.string.text_msg_mandatory_field));
				return;
			}
			
			mNameEdt 	= (EditText) findViewById				(R.id.edtDeviceName);
			// All four fields are known to be non-empty at this point; their text is copied into
			// mDeviceData just before the delayed write.
			mNameChr 	= mNameEdt.getText();
			
			if (mNameChr != null) 
				mDeviceData.setName(mNameChr.toString());
			
			
			mPhoneNumberEdt 	= (EditText) findViewById				(R.id.edtPhoneNumber);
			mPhoneNumberChr 	= mPhoneNumberEdt.getText();
			
			if (mPhoneNumberChr != null) 
				mDeviceData.setPhoneNumber(mPhoneNumberChr.toString());
			
			
			mApnEdt 	= (EditText) findViewById				(R.id.edtApn);
			mApnChr 	= mApnEdt.getText();
			
			if (mApnChr != null) 
				mDeviceData.setApn(mApnChr.toString());

			
			mSecurityPasswordEdt 	= (EditText) findViewById				(R.id.edtSecurityPassword);
			mSecurityPasswordChr 	= mSecurityPasswordEdt.getText();
			
			if (mSecurityPasswordChr != null) 
				mDeviceData.setSecurityPassword(mSecurityPasswordChr.toString());
			
			
			// Saving is delayed by SAVE_DELAY_MS (3000 ms) behind a progress dialog; the database
			// write then runs on the main thread via the handler.
			final Timer timer 		= new Timer();
			// Created inside onClick, which runs on the main thread, so the Handler posts to the
			// main looper; this is how the Timer thread passes the database write back to that
			// thread.
			final Handler handler 	= new Handler();
			final ProgressDialog  progressDlg = ProgressDialog.show(
												DeviceEditActivity.this,
												DeviceEditActivity.this.getResources().getString(R.string.app_name),
												DeviceEditActivity.this.getResources().getString(R.string.text_msg_saving));
			// A second valid tap during the delay creates another dialog and timer; only the
			// newest dialog is kept here.
			mProgressDlg 			= progressDlg;
			
			progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					// After the dialog goes away, the screen closes only when the record's ID
					// reads "-1", ignoring case; any other ID leaves the edit screen open after
					// saving.
					if (mDeviceData != null && mDeviceData.getID().equalsIgnoreCase("-1"))
						DeviceEditActivity.this.finish();
				}
			});

			timer.schedule(new TimerTask() {
				
				@Override
				public void run() 
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							// Even when mDb is null and the write is skipped, the dialog is still
							// dismissed, so the dismiss listener still runs.
							if (mDb != null)
								mDb.updateADevice(mDeviceData);
							progressDlg.dismiss();
						}
					});
					// The timer's thread ends once its only task has run.
					timer.cancel();
				}
			}, SAVE_DELAY_MS);
			
		}
	};
	
	/**
	 * Static and not final, so it is shared by every instance and could be changed at run time.
	 */
	static private int SAVE_DELAY_MS = 3000;
}
