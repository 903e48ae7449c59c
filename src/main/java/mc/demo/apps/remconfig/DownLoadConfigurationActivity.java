/*
 * Runs a remote device through a configuration download as a timed state machine, and shows a list
 * of the text lines exchanged with the link. A bound TCPListenerService sends the lines out.
 * Incoming packets come through a listener registered on the application's getRemHD() object, and
 * the event kind picks the next state. setState schedules each change on mProcessTimer and posts
 * it to the main thread, where processState acts on mState and usually schedules the next change.
 * The main path waits for the connection, requests GP and checks the firmware version, requests
 * the configuration, acknowledges parameters until the count matches getConfigurationItemsNum,
 * then saves and finishes. Timeout, cancel and invalid-version branches leave that path.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mc.demo.apps.remconfig.classes.MyCustomAdapter;
import mc.demo.apps.remconfig.classes.RemConfigAlertDialogListener;
import mc.demo.apps.remconfig.classes.RemDataIncomeEvent;
import mc.demo.apps.remconfig.classes.RemDataIncomeListener;
import mc.demo.apps.remconfig.classes.TCPIncomingReceiver;

/**
 * Downloads the configuration of the selected device over the TCP listener service;
 * messages can also be sent by a text box
 *
 */
public class DownLoadConfigurationActivity extends Activity implements RemConfigAlertDialogListener
{	
	//Connection STATE
	static final int ST_WAITING_CONNECTION 					=  1;
	static final int ST_CONNECTED    						=  2;
	static final int ST_SEND_REQUEST_GP   					=  3;
	static final int ST_WAIT_REQUEST_GP   					=  4;
	static final int ST_RECEIVED_GP   						=  5;
	static final int ST_SEND_REQUEST_GET_CONF   			=  6;
	static final int ST_WAIT_REQUEST_GET_CONF 				=  7;
	static final int ST_RECEIVED_GET_CONF_ACK 				=  8;
	static final int ST_SEND_REQUEST_SET_CONF 				=  9;
	static final int ST_WAIT_REQUEST_SET_CONF 				= 10;

	/**
	 * States 20 to 26 cover the per-parameter loop and what follows it; the values only need to be
	 * distinct, since they are compared as switch labels.
	 */
	static final int ST_WAIT_PARAM 							= 20;
	static final int ST_RECEIVED_PARAM 						= 21;
	static final int ST_SEND_RECEIVED_PARAM_ACK 			= 22;
	static final int ST_CONFIGURATION_COMPLETE 				= 23;
	static final int ST_CONFIGURATION_SAVE_TO_DATABASE 		= 24;
	static final int ST_CONFIGURATION_SAVED_SUCCESS 		= 25;
	static final int ST_VERSION_NOT_VALID 					= 26;
	
	/**
	 * Exit states. Each ends in finish(), through ST_FINISH directly or after a delay.
	 */
	static final int ST_TIMEOUT_CONNECTION 					= 99;
	static final int ST_CANCEL 								= 97;
	static final int ST_FINISH 								= 98;
	
	
	private MyCustomAdapter mAdapter;
	private ActionBar 		mActionBar;
	private EditText 		mEdtInputBox;
	private Button 			mSend;
	private ListView 		mList;
	/**
	 * Built on the main thread when the activity is constructed; every Timer task posts through
	 * it, so state changes and view updates run on the main thread.
	 */
	final Handler 			handler 					 			= new Handler();
	private ArrayList<String> arrayList;
	private RemDataIncomeListener 		mRemDataIncomeLstn;
	private SharedPreferences   		mPrefs;
	private Intent 						mTCPListenerServiceIntent;
	private ServiceConnection 			mTcpListenerServiceConn;
	private TCPListenerService 			mTcpListenerService;
	private TCPIncomingReceiver 		mTcpReceiver;
	private NotificationManager 		mNotificationMgr;
	/**
	 * The single background thread that times every setState transition. It is replaced when a
	 * cancel happens, because a cancelled Timer cannot schedule new tasks.
	 */
	private Timer 						mProcessTimer;
	private Timer 						mTimeoutTimer;
	private TimerTask 					mProcessStateTimerTask;
	private TimerTask 					mTimeoutTimerTask;
	private ProgressDialog 				progressDialog;
	private String 						mSelectedNameStr;
	/**
	 * Written only inside the runnable that setState posts, just before processState reads it.
	 */
	private int 						mState;
	/**
	 * Counts parameters received in this download; onResume resets it to 0.
	 */
	private int 						mParamCounter;
	private String						mRemLinkUser;
	private String						mRemLinkPassword;
	/**
	 * When true, the stored username and password are sent automatically at the LOGIN and PASSWORD
	 * prompts, and the manual send button stays disabled.
	 */
	private boolean 					mRemLinkAccountDefault;

	
	@Override
	protected void onCreate		(Bundle savedInstanceState) 
	{
		super		.onCreate(savedInstanceState);
		mActionBar				= this.getActionBar();
		setContentView			(R.layout.layout_login);

		mPrefs 					= getSharedPreferences("rem_config_preferences", MODE_PRIVATE);
		mNotificationMgr 		= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		createTcpListenerServiceConnection	();
		
		mTcpReceiver = new TCPIncomingReceiver();
		mProcessTimer = new Timer();

		arrayList 	= new ArrayList<String>();
		mEdtInputBox = (EditText) findViewById(R.id.editText);
		mSend 		= (Button) findViewById(R.id.send_button);

		mList 		= (ListView) findViewById(R.id.list);
		mAdapter 	= new MyCustomAdapter(this, arrayList);
		mList.setAdapter(mAdapter);

		
		//keep the soft keyboard hidden when the activity opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		
		mRemDataIncomeLstn 	= new RemDataIncomeListener() {
			
			@Override
			public void dataIncome(RemDataIncomeEvent event) 
			{
				// rekUnknown packets are treated as plain text from the link: they are listed and
				// scanned for keywords. The other kinds are protocol events that move the machine
				// on after the delay shown in milliseconds.
				switch (event.getDataIncomeEvent()) 
				{
				case rekUnknown:
					arrayList.add(event.getPacket());
					parseRemLinkResponse(event.getPacket());
					mAdapter.notifyDataSetChanged();
					break;
					
				case rekGp:
					setState(ST_RECEIVED_GP, 2000);
					break;
					
				case rekCnfDownLoadAck:
					setState(ST_RECEIVED_GET_CONF_ACK, 2000);
					break;
					
				case rekCnfParam:
					setState(ST_RECEIVED_PARAM, 100);
					break;
					
				default: 		
					break;
				}
				
			}
		};
		
		//Set the action performed when selected send button
		mSend.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				String message = mEdtInputBox.getText().toString();
				// Typed text is listed and sent with a trailing carriage return, then the box is
				// cleared.
				sendMessage(message, true);
				mEdtInputBox.setText("");
			}
		});

	}//End onCreate
	

	@Override
	protected void onResume() 
	{
		super			.onResume();
		mSelectedNameStr = mPrefs.getString("pref_selected_name", "NN");
		mParamCounter 	= 0;
		
		mTCPListenerServiceIntent = new Intent(this, TCPListenerService.class);
		// mTcpListenerService stays null until onServiceConnected runs; sendMessage skips sending
		// while it is null.
		bindService(mTCPListenerServiceIntent, mTcpListenerServiceConn, Context.BIND_AUTO_CREATE);
		
		((RemConfigApplication) getApplication()).getRemHD().addRemDataIncomeEventListener(mRemDataIncomeLstn);
		registerReceiver(mTcpReceiver, new IntentFilter(TCPListenerService.TCP_BROADCAST));
		mActionBar	.setTitle(mSelectedNameStr);
		mActionBar	.setSubtitle(this.getResources().getString(R.string.title_activity_download_configuration));
		// Stays disabled until a LOGIN prompt arrives for an account that is not the default one.
		mSend		.setEnabled(false);
		
		mRemLinkUser 			= mPrefs.getString("pref_remlink_username", "NN");
		mRemLinkPassword 		= mPrefs.getString("pref_remlink_password", "NN");
		// parseBoolean ignores case, so the stored text "TRUE" gives true, and the default "FALSE"
		// gives false.
		mRemLinkAccountDefault 	= Boolean.parseBoolean(mPrefs.getString("pref_remlink_account_default", "FALSE"));
	}

	
	@Override
	protected void onPause() 
	{
		super			.onPause();
		((RemConfigApplication) getApplication()).getRemHD().removeRemDataIncomeEventListener(mRemDataIncomeLstn);
		unregisterReceiver(mTcpReceiver);
		// Only the response wait is cancelled here. Transitions already queued on mProcessTimer
		// still fire; onDestroy cancels those.
		unbindService   (mTcpListenerServiceConn);
		cancelWaitResponseTimer();
		// With the field null, a later cancelWaitResponseTimer returns at once.
		mTimeoutTimer = null;
	}

	@Override
	protected void onDestroy()
	{
		// Transitions still queued would run on a finished screen.
		mProcessTimer	.cancel();
		handler			.removeCallbacksAndMessages(null);
		super			.onDestroy();
	}

	
	private void setState(final int state, final long time) 
	{
		mProcessStateTimerTask = new TimerTask() {
			
			@Override
			public void run() 
			{
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						mState = state;
						processState();
					}
				});
			}
		};
		
		mProcessTimer.schedule(mProcessStateTimerTask, time);
	}
	
	
	private void parseRemLinkResponse(String response)
	{
		// The order of checks matters. "DISCONNECTED" contains "CONNECTED", so it must be tested
		// first; otherwise a disconnection line would move the machine to ST_CONNECTED.
		if (response.contains("TIMEOUT"))
			setState(ST_TIMEOUT_CONNECTION, 1000);
		else if(response.contains("WAIT"))
			setState(ST_WAITING_CONNECTION, 100);
		else if(response.contains("DISCONNECTED"))
		{
			mNotificationMgr.cancel(((RemConfigApplication) getApplication()).NOTIFICATION_LINKED);
			((RemConfigApplication) getApplication()).disconnect();
		}
		else if(response.contains("CONNECTED"))
			setState(ST_CONNECTED, 1000);
		else if(response.contains("LOGIN"))
		{
			// With the default account the username is sent at once; otherwise the user types it
			// and the send button is enabled for that.
			mSend.setEnabled(!mRemLinkAccountDefault);
			if (mRemLinkAccountDefault)
				sendMessage(mRemLinkUser, true);
		}
		else if(response.contains("PASSWORD"))
		{
			if (mRemLinkAccountDefault)
			{
				sendMessage(mRemLinkPassword, true);
			}
		}
	}
	
	private void createTcpListenerServiceConnection	()
	{
		mTcpListenerServiceConn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				mTcpListenerService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				// Works only because the service returns its own TCPListenerBinder from onBind.
				TCPListenerService.TCPListenerBinder binder = (TCPListenerService.TCPListenerBinder) service;
				mTcpListenerService	=  binder.getServiceInstance();
			}
		};
	}
	
	/**
	 * The optional flag controls the list: sendMessage(x, true) lists and sends x, while
	 * sendMessage(x) only sends it, which is how protocol requests stay out of the list.
	 */
	private void sendMessage(String message, boolean... addToDataList)
	{
		if (addToDataList.length > 0 && addToDataList[0])
			arrayList.add(message);
		if (mTcpListenerService != null)
			mTcpListenerService.send(message + "\r");
		//refresh the list
		mAdapter	.notifyDataSetChanged();
	}//End sendMessage

	private void processState()
	{
		switch (mState) 
		{
			case ST_WAITING_CONNECTION:
				getWindow()					.addFlags		(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				updateProgressDialogMessage					(this.getResources().getString(R.string.text_msg_waiting_connection_of) + " " + mSelectedNameStr);
				// The wait for the device to connect is the longest, at TWO_MINUTES (120000 ms).
				startWaitResponseTimer						(TWO_MINUTES);
				break;
				
			case ST_CONNECTED:
				cancelWaitResponseTimer		();
				updateProgressDialogMessage	(this.getResources().getString(R.string.text_msg_connected_with) + " " + mSelectedNameStr);
				// The GP request is sent 3000 ms after connecting, then waited for one minute.
				setState					(ST_SEND_REQUEST_GP, 3000);
				break;
				
			case ST_SEND_REQUEST_GP:
				sendRequestGp				();
				setState					(ST_WAIT_REQUEST_GP, 1000);
				break;
			
			case ST_WAIT_REQUEST_GP:
				startWaitResponseTimer		(ONE_MINUTE);
				break;
				
			case ST_RECEIVED_GP:
				cancelWaitResponseTimer		();
				// A version rejected by the application ends in the alert dialog instead of the
				// download.
				if (!isAValidFirmwareVersion())
					setState				(ST_VERSION_NOT_VALID, 2000);
				else 
					setState				(ST_SEND_REQUEST_GET_CONF, 2000);
				break;
			
			case ST_SEND_REQUEST_GET_CONF:
				sendRequestConfigurationDownload(); 
				setState					(ST_WAIT_REQUEST_GET_CONF, 2000);
				break;
				
			case ST_WAIT_REQUEST_GET_CONF:
				startWaitResponseTimer		(ONE_MINUTE);
				break;
				
			case ST_RECEIVED_GET_CONF_ACK:
				updateProgressDialogMessage	(this.getResources().getString(R.string.text_msg_start_download_configuration) + " " + mSelectedNameStr);
				cancelWaitResponseTimer		();
				setState					(DownLoadConfigurationActivity.ST_WAIT_PARAM, 1000);
				break;
				
			case ST_WAIT_PARAM:
				// Shows the progress as, for example, "3 of 40", using the received count and the
				// item total reported by getRemHD().
				updateProgressDialogMessage	(this.getResources().getString(R.string.text_msg_downloading_parameter) + " " + String.valueOf(mParamCounter) + " " + this.getResources().getString(R.string.text_msg_of) + " " + ((RemConfigApplication) this.getApplication()).getRemHD().getConfigurationItemsNum());
				break;
				
			case ST_RECEIVED_PARAM:
				// Each rekCnfParam event adds one here, then an acknowledgement is sent 50 ms
				// later.
				mParamCounter++;
				setState					(DownLoadConfigurationActivity.ST_SEND_RECEIVED_PARAM_ACK, 50);
				break;
				
			case ST_SEND_RECEIVED_PARAM_ACK:
				sendReceivedParamAck		();
				// For example, with 40 items, acknowledgements 1 to 39 return to ST_WAIT_PARAM,
				// which only refreshes the message until the next rekCnfParam arrives; the 40th
				// moves on to ST_CONFIGURATION_COMPLETE.
				if (mParamCounter == Integer.valueOf(((RemConfigApplication) this.getApplication()).getRemHD().getConfigurationItemsNum()))
				{
					setState				(ST_CONFIGURATION_COMPLETE, 2000);
				}
				else 
					setState				(ST_WAIT_PARAM, 500);
				break;
				
			case ST_CONFIGURATION_COMPLETE:
				updateProgressDialogMessage	(this.getResources().getString(R.string.text_msg_download_complete));
				setState					(ST_CONFIGURATION_SAVE_TO_DATABASE, 1000);
				break;
				
			case ST_CONFIGURATION_SAVE_TO_DATABASE:
				boolean okSaveConfiguration = false;
				boolean okSaveVersion 		= false;
				
				// The version is saved before the configuration. Any exception passes straight
				// through, since the finally block is empty.
				try	
				{
					okSaveVersion 		= saveVersionToDataBase			();
					okSaveConfiguration = saveConfigurationToDatabase	();
				}
				finally{}
				
				// If either save returns false, no next state is scheduled, and the machine stops
				// here with the dialog still shown.
				if (okSaveVersion && okSaveConfiguration)
					setState				(ST_CONFIGURATION_SAVED_SUCCESS, 1000);
				break;
				
			case ST_CONFIGURATION_SAVED_SUCCESS:
				((RemConfigApplication) this.getApplication()).getRemHD().notifyConfigSentToDataBase();
				setState					(ST_FINISH, 1000);
				break;
				
			case ST_VERSION_NOT_VALID:
				// Closing the alert calls onCloseAlertDialog, which finishes the activity.
				progressDialog.dismiss		();
				RemConfigAlertDialog myDlg = RemConfigAlertDialog.newInstance(R.string.text_msg_invalid_version);
				myDlg.show					(this.getFragmentManager(), "rem_config_alert_dialog");
				break;
				
			case ST_TIMEOUT_CONNECTION:
				updateProgressDialogMessage	(this.getResources().getString(R.string.text_msg_connection_timeout));
				setState					(ST_FINISH, 2000);
				break;
				
			case ST_CANCEL:
				final ProgressDialog  cancelDlg = ProgressDialog.
									show	(this, this.getResources().getString(R.string.app_name),
											 this.getResources().getString(R.string.text_msg_download_canceled));			
				// The canceled message stays up for 3000 ms, then the screen finishes 200 ms
				// later.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() 
					{
						cancelDlg		.dismiss	();
						setState		(ST_FINISH, 200);	
					}
				}, 3000);
				
				break;

			case ST_FINISH:
				// The dialog can be absent or already cancelled, so it is checked before
				// dismissing.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog		.dismiss	();
				getWindow()				.clearFlags	(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				this					.finish		();
				break;
				
			default:
				break;
		}
	}
	
	private void startWaitResponseTimer(final int time)
	{
		// A new Timer is created on every call; a wait still running is cancelled first, as only
		// the latest is kept for cancelling.
		cancelWaitResponseTimer();
		mTimeoutTimer = new Timer();
		mTimeoutTimerTask = new TimerTask() {
			
			@Override
			public void run() 
			{
				handler.post(new Runnable() {
					
					@Override
					public void run()
					{
						// When the wait expires, the machine enters ST_TIMEOUT_CONNECTION 2000 ms
						// later, shows the timeout message, and finishes after another 2000 ms.
						setState(ST_TIMEOUT_CONNECTION, 2000);
					}
				});
			}
		};
		
		mTimeoutTimer.schedule(mTimeoutTimerTask, time);
	}
	
	private void cancelWaitResponseTimer()
	{
		// The field is null before the first wait starts and after onPause.
		if (mTimeoutTimer == null)
			return;
		mTimeoutTimer.cancel();
		// purge drops the cancelled task from the timer's queue.
		mTimeoutTimer.purge ();
	}

	private void updateProgressDialogMessage(String message)
	{
		if (progressDialog != null)
			progressDialog.setMessage(message);
		else 
		{
			// The first message creates the dialog; cancelling it with back drops the transitions
			// and packets still to come and starts the cancel path.
			progressDialog = ProgressDialog.show(this, this.getResources().getString(R.string.app_name), message);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					((RemConfigApplication) getApplication()).getRemHD().removeRemDataIncomeEventListener(mRemDataIncomeLstn);
					cancelWaitResponseTimer();
					mProcessTimer.cancel();
					// Clears runnables already posted but not yet run, so no old transition fires
					// after the cancel.
					handler.removeCallbacksAndMessages(null);
					// A new Timer is required: scheduling on the cancelled one would throw
					// IllegalStateException, and setState(ST_CANCEL) would fail.
					mProcessTimer = new Timer();
					setState(ST_CANCEL, 200);			
				}
			});
		}
	}
	
	private void sendRequestGp()
	{
		// The request text comes from getRemHD(); it is sent without the flag, so it is not added
		// to the list.
		sendMessage	(((RemConfigApplication) this.getApplication()).getRemHD().sendRequestGp());
	}
	
	private void sendRequestConfigurationDownload()
	{
		sendMessage	(((RemConfigApplication) this.getApplication()).getRemHD().sendRequestConfigDownload());
	}

	private void sendReceivedParamAck()
	{
		sendMessage	(((RemConfigApplication) this.getApplication()).getRemHD().sendConfigurationItemAck());
	}
	
	private boolean saveConfigurationToDatabase()
	{
		return ((RemConfigApplication) this.getApplication()).getRemHD().saveConfigurationToDataBase();
	}
	
	private boolean saveVersionToDataBase()
	{
		return ((RemConfigApplication) this.getApplication()).getRemHD().saveVersionToDataBase();
	}
	
	private boolean isAValidFirmwareVersion()
	{
		return ((RemConfigApplication) this.getApplication()).getRemHD().isAValidFirmwareVersion();
	}
	
	
	/**
	 * Durations in milliseconds for startWaitResponseTimer: one minute for replies, two minutes
	 * for the device to connect.
	 */
	static private int 						ONE_MINUTE 		= 60000;
	static private int 						TWO_MINUTES 	= 120000;
	
	@Override
	public void onCloseAlertDialog()
	{
		// Called when the invalid-version alert is closed.
		finish();
	}
}
