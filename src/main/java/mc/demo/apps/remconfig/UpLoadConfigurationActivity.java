/*
 * Runs a step-by-step configuration upload to a remote unit over a TCP link, shown through a
 * progress dialog and a scrolling list of the exchanged text. Incoming packets arrive through a
 * listener registered on the application's getRemHD() object. Each packet type is either shown and
 * scanned for link keywords, or used to schedule a state. setState queues a delayed task on
 * mProcessTimer that posts back to the UI-thread handler, where processState acts on mState and
 * usually schedules the next state. A one-shot mTimeoutTimer guards each wait for a reply, and the
 * service binding, receiver and listener live only between onResume and onPause.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.Menu;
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

public class UpLoadConfigurationActivity extends Activity implements RemConfigAlertDialogListener{

	private ListView mList;
    private ArrayList<String> arrayList;
    private MyCustomAdapter mAdapter;
    private Button mSend;
	private String mSelectedNameStr; 
    private ActionBar mActionBar;
    private SharedPreferences mPrefs;
    private Intent   mTCPListenerServiceIntent;
	private ServiceConnection mTcpListenerServiceConn;
	/**
	 * Assigned in onServiceConnected and cleared on disconnect; it stays null until the
	 * asynchronous bind completes, and sendMessage sends nothing while it is null.
	 */
	private TCPListenerService mTcpListenerService;
	private TCPIncomingReceiver mTcpReceiver;
	/**
	 * One shared timer for all setState tasks. Its single thread runs queued transitions in delay
	 * order, and a queued transition is never withdrawn, so several can be pending at once.
	 */
	private Timer mProcessTimer;
	private TimerTask mProcessStateTimerTask;
	/**
	 * A new timer is built by each startWaitResponseTimer because a cancelled Timer rejects new
	 * tasks; null means no reply wait is armed.
	 */
	private Timer mTimeoutTimer;
	private TimerTask mTimeoutTimerTask;
	private RemDataIncomeListener mRemDataIncomeLstn;
    /**
     * The 1-based index of the last parameter sent; it is reset to 0 in onResume and compared with
     * the item count to recognise the last parameter.
     */
    private int mParamCounter;
    /**
     * Created with the activity on the main thread, so the runnables posted from the timer threads
     * run on the UI thread.
     */
    final Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private boolean mRemLinkAccountDefault;
    private String 	mRemLinkUser;
    private String  mRemLinkPassword;
    
    static final int ST_WAITING_CONNECTION							= 1;
	static final int ST_CONNECTED		 							= 2;
	static final int	ST_START_UPLOAD_CONFIGURATION				= 3;
	static final int	ST_START_UPLOAD_CONFIGURATION_ACK_RECEIVED 	= 4;
	static final int	ST_SEND_PARAM 								= 5;
	static final int	ST_WAIT_PARAM_ACK 							= 6;
	static final int	ST_CONFIGURATION_PARAM_ACK_RECEIVED 		= 7;
	static final int	ST_INTERRUPT_UPLOAD_CONFIGURATION_ACK_RECEIVED	= 8;
	static final int	ST_UPLOAD_CONFIGURATION_COMPLETE 				= 9;
	static final int	ST_UPLOAD_CONFIGURATION_SUCCESS 				= 10;
	static final int	ST_SEND_REQUEST_GP 						= 11;
	static final int	ST_WAIT_REQUEST_GP 						= 12;
	static final int	ST_RECEIVED_GP 					= 13;
	static final int	ST_INTERRUPT_UPLOAD_CONFIGURATION_MISMATCH = 14;
	static final int	ST_SHOW_ALERT_PUT_ONLINE = 15;
	
	static final int ST_FINISH 										= 98;
	static final int ST_TIMEOUT_CONNECTION 							= 99;      
	static final int ST_UPLOAD_NOT_COMPLETED       					= 97;
								  
	/**
	 * Written only by the runnable posted in setState, just before processState reads it.
	 */
	private int mState;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_login);
		
        mActionBar = getActionBar();
        mPrefs = getSharedPreferences("rem_config_preferences", Context.MODE_PRIVATE);
		
        // The connection object must exist before onResume binds with it.
        createTcpListenerServiceConnection();
	    mTcpReceiver = new TCPIncomingReceiver();
	    mProcessTimer = new Timer();
		
		arrayList = new ArrayList<String>();
		
		final EditText editText = (EditText) findViewById(R.id.editText);
		
    	mSend = (Button)findViewById(R.id.send_button);
		
		mList = (ListView)findViewById(R.id.list);
		mAdapter = new MyCustomAdapter(this,arrayList);
		mList.setAdapter(mAdapter);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The delays passed to setState pace the exchange with the unit; the listener is kept in a
        // field so onPause can remove the same instance.
        mRemDataIncomeLstn = new RemDataIncomeListener(){

	    	@Override
	    	public void dataIncome(final RemDataIncomeEvent event) {
	    		switch(event.getDataIncomeEvent()){
	    		case rekUnknown:
	    			// Plain text from the link, such as status words or login prompts, is both
	    			// listed and scanned for keywords.
	    			arrayList.add(event.getPacket());
	    			parseRemLinkResponse(event.getPacket());
	    			mAdapter.notifyDataSetChanged();
	    			break;
	    		
	    		case rekPosition:
	    			// A position packet after the last parameter was sent is treated as proof that
	    			// the configuration was accepted; one that comes earlier is ignored.
	    			if(mParamCounter >= Integer.valueOf(((RemConfigApplication)getApplication()).getRemHD().getConfigurationItemsNum()))
	    				setState(ST_UPLOAD_CONFIGURATION_SUCCESS, 1000);
	    			break;
	    		
	    		case rekCnfUpLoadValidAck:
	    			setState(ST_START_UPLOAD_CONFIGURATION_ACK_RECEIVED, 2000);
	    			break;
	    			
	    		case rekCnfUpLoadNotValidAck:
	    			setState(ST_INTERRUPT_UPLOAD_CONFIGURATION_ACK_RECEIVED, 2000);
	    			break;
	    		
	    		case rekCnfParamAck:
	    			setState(ST_CONFIGURATION_PARAM_ACK_RECEIVED, 100);
	    			break;
	    		
	    		case rekGp:
	    			setState(ST_RECEIVED_GP, 2000);
	    			break;
	    		}	    		
	    	}    	
	    };
	
		mSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = editText.getText().toString();
			    // The typed text is passed with showMsg true, so it is echoed into the list as
			    // well as sent.
			    sendMessage(message, true);
			    editText.setText("");
			}
		});
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
    	
		mSelectedNameStr = mPrefs.getString("pref_selected_name", "NN");
		// Each resume counts parameters from zero again.
		mParamCounter = 0;

		mTCPListenerServiceIntent = new Intent(this,TCPListenerService.class);
	    bindService(mTCPListenerServiceIntent, mTcpListenerServiceConn, Context.BIND_AUTO_CREATE);
	    
     	((RemConfigApplication)getApplication()).getRemHD().addRemDataIncomeEventListener(mRemDataIncomeLstn);

    	registerReceiver(mTcpReceiver,new IntentFilter(TCPListenerService.TCP_BROADCAST));
    	
    	mActionBar.setTitle(mSelectedNameStr);
    	mActionBar.setSubtitle(R.string.title_activity_upload_configuration);
    	
    	// Sending stays disabled until the link prompts for LOGIN with a non-default account.
    	mSend.setEnabled(false);
    	
    	mRemLinkUser = mPrefs.getString("pref_remlink_username", "NN");
    	mRemLinkPassword = mPrefs.getString("pref_remlink_password", "NN");
    	// parseBoolean returns true only for "true" in any letter case, so the default "FALSE" or
    	// any other text turns auto-login off.
    	mRemLinkAccountDefault = Boolean.parseBoolean( mPrefs.getString("pref_remlink_account_default", "FALSE") );
	}

	@Override
	protected void onPause() {
		super.onPause();

		((RemConfigApplication)getApplication()).getRemHD().removeRemDataIncomeEventListener(mRemDataIncomeLstn);
	    unregisterReceiver(mTcpReceiver);
	    unbindService(mTcpListenerServiceConn);
	    cancelWaitResponseTimer();
	    // The field is cleared so a later cancel becomes a no-op. mProcessTimer keeps running, so
	    // already scheduled states can still fire after pause; it is cancelled in onDestroy.
	    mTimeoutTimer = null;
	}

	@Override
	protected void onDestroy() {
		// Transitions still queued would run on a finished screen.
		mProcessTimer.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_up_load_configuration, menu);
		return true;
	}
	   
	
	private void createTcpListenerServiceConnection(){
		mTcpListenerServiceConn = new ServiceConnection() {
		        @Override public void onServiceDisconnected(ComponentName name) {
		        	mTcpListenerService = null;
		        }
		        @Override public void onServiceConnected(ComponentName name, IBinder service) {
		        	TCPListenerService.TCPListenerBinder binder  = (TCPListenerService.TCPListenerBinder) service;
		            mTcpListenerService = binder.getServiceInstance();
		        }
		    };
	}
    
	
	
    /**
     * Tests the keywords in a fixed order and acts on the first match only. DISCONNECTED is tested
     * before CONNECTED because it contains that word; swapping the two would treat a dropped link
     * as a new connection.
     */
    private void parseRemLinkResponse(String message){
		    	
    	if (message.contains("TIMEOUT")){
			setState(ST_TIMEOUT_CONNECTION, 1000);
		} else
    	if (message.contains("WAIT")){
			setState(ST_WAITING_CONNECTION, 100);
		} else
    	if (message.contains("DISCONNECTED")){
			setState(ST_UPLOAD_NOT_COMPLETED, 1000);
		} else
    	if (message.contains("CONNECTED")){
			setState(ST_CONNECTED, 1000);
		} else
    	
    	if (message.contains("LOGIN")){
    		// With the default account the credentials are entered automatically, so manual
    		// sending stays off.
    		mSend.setEnabled(!mRemLinkAccountDefault);
			if(mRemLinkAccountDefault)
				sendMessage(mRemLinkUser, true);
		} else
    	if (message.contains("PASSWORD")){
			// The password goes out with showMsg false, so it is never added to the visible list.
			if(mRemLinkAccountDefault)
				sendMessage(mRemLinkPassword, false);
		} 

    }
    
	
    
    
	/**
	 * showMsg is optional: with no argument or with false, the text is sent but not listed. A
	 * carriage return is appended; without a bound service nothing is sent, yet the list still
	 * refreshes.
	 */
	private  void sendMessage(String message, boolean ... showMsg){
		if(showMsg.length > 0){
			if(showMsg[0]){
			     arrayList.add(message);
			}
		}
	    if(mTcpListenerService != null) mTcpListenerService.send(message + "\r");
	    mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * The Timer thread only posts, so mState changes and processState runs on the UI thread. For
	 * example, setState(ST_CONNECTED, 1000) followed by a timeout's
	 * setState(ST_TIMEOUT_CONNECTION, 2000) both run, about one second apart.
	 */
	private void setState(final int state, long timeoutMilliSec){
    	 mProcessStateTimerTask = new  TimerTask() {
				@Override
				public void run() {
					// post a runnable to the handler
			        handler.post(new Runnable() {
			              @Override
			              public void run() {
			            	  mState = state;
			            	  processState();
			              }
			          });
				}
			};
			mProcessTimer.schedule(mProcessStateTimerTask, timeoutMilliSec);
    }
	
	/**
	 * Normal path: WAITING_CONNECTION, CONNECTED, SEND_REQUEST_GP, WAIT_REQUEST_GP, RECEIVED_GP,
	 * START_UPLOAD_CONFIGURATION, the start ack, SEND_PARAM once per item,
	 * UPLOAD_CONFIGURATION_COMPLETE, SUCCESS, SHOW_ALERT_PUT_ONLINE, then FINISH.
	 */
	private void processState(){
		switch(mState){
		
		case ST_WAITING_CONNECTION:
			// The screen stays on for the whole session; ST_FINISH clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_waiting_connection_of) + " " + mSelectedNameStr);
			startWaitResponseTimer(120000); //120 sec
			break;
			
		case ST_CONNECTED:
			cancelWaitResponseTimer();
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_connected_with) + " " + mSelectedNameStr);
			setState(ST_SEND_REQUEST_GP, 2000);
			break;
			
		case ST_SEND_REQUEST_GP:
			sendRequestGp();
			setState(ST_WAIT_REQUEST_GP, 1000);
			break;
			
		case ST_WAIT_REQUEST_GP:
			startWaitResponseTimer(60000); //60 sec
			break;
			
		case ST_RECEIVED_GP:
			cancelWaitResponseTimer();
			// A false checkVersion result ends the session before the start request is sent.
			if(checkVersion())
				setState(ST_START_UPLOAD_CONFIGURATION, 2000);
			else
				setState(ST_INTERRUPT_UPLOAD_CONFIGURATION_MISMATCH, 2000);
			break;
			
		case ST_INTERRUPT_UPLOAD_CONFIGURATION_MISMATCH:
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_interrput_upload_for_mismatch));
			setState(ST_FINISH, 2000);
			break;
		
		case ST_START_UPLOAD_CONFIGURATION:
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_start_upload_configuration));
			sendStartUploadConfiguration();
			startWaitResponseTimer(60000); //60 sec
			break;
			
		case ST_START_UPLOAD_CONFIGURATION_ACK_RECEIVED:
			cancelWaitResponseTimer();
			setState(ST_SEND_PARAM, 100);
			break;
			
		case ST_SEND_PARAM:
			// Example with 3 items: the start ack leads here with counter 1, so parameter 1 is
			// sent, "1 of 3" is shown and a 60 s wait is armed. Each parameter ack comes back
			// through ST_CONFIGURATION_PARAM_ACK_RECEIVED. At counter 3 the last parameter is sent
			// and ST_UPLOAD_CONFIGURATION_COMPLETE follows 100 ms later instead of a per-parameter
			// wait.
			mParamCounter++;
			if(mParamCounter <= Integer.valueOf(((RemConfigApplication)getApplication()).getRemHD().getConfigurationItemsNum())){
				sendConfigurationParam(mParamCounter);
				if(mParamCounter == Integer.valueOf(((RemConfigApplication)getApplication()).getRemHD().getConfigurationItemsNum())){
					updateProgressDialogMessage(getResources().getString(R.string.text_msg_uploading_parameter) + " " + String.valueOf(mParamCounter) + " " + getResources().getString(R.string.text_msg_of) + " " + ((RemConfigApplication)getApplication()).getRemHD().getConfigurationItemsNum());
					setState(ST_UPLOAD_CONFIGURATION_COMPLETE, 100);
				} else {
					updateProgressDialogMessage(getResources().getString(R.string.text_msg_uploading_parameter) + " " + String.valueOf(mParamCounter) + " " + getResources().getString(R.string.text_msg_of) + " " + ((RemConfigApplication)getApplication()).getRemHD().getConfigurationItemsNum());
					startWaitResponseTimer(60000); //60 sec
				}
			}
			break;
			
		case ST_WAIT_PARAM_ACK:
			break;
			
		case ST_CONFIGURATION_PARAM_ACK_RECEIVED:
			// The last parameter's ack leaves the completion wait running.
			if(mParamCounter >= Integer.valueOf(((RemConfigApplication)getApplication()).getRemHD().getConfigurationItemsNum()))
				break;
			// Otherwise the pending reply wait is dropped and the next parameter follows 50 ms
			// later.
			cancelWaitResponseTimer();
			setState(ST_SEND_PARAM, 50);
			break;
			
		case ST_INTERRUPT_UPLOAD_CONFIGURATION_ACK_RECEIVED:
			cancelWaitResponseTimer();
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_interrput_upload));
			setState(ST_FINISH, 2000);
			break;
			
		case ST_UPLOAD_CONFIGURATION_COMPLETE:
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_upload_complete));
			// Waits for the position packet, which the listener takes as confirmation once every
			// parameter has been sent.
			startWaitResponseTimer(60000); //60 sec
			break;
			
		case ST_UPLOAD_CONFIGURATION_SUCCESS:
			cancelWaitResponseTimer();
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_configuration_successful));
			setState(ST_SHOW_ALERT_PUT_ONLINE, 2000);
			break;
			
		// Marks the configuration as sent and the unit as out of service on the shared object
		// before leaving.
		case ST_SHOW_ALERT_PUT_ONLINE:
			((RemConfigApplication)getApplication()).getRemHD().notifyConfigSentToDataBase();
        	((RemConfigApplication)getApplication()).getRemHD().setOutOfService(true);
        	setState(ST_FINISH,1000);
			break;

		case ST_UPLOAD_NOT_COMPLETED:
			updateProgressDialogMessage(getResources().getString(R.string.text_msg_configuration_failed));
        	// The OK button, hidden when the dialog was built, is shown so the user can close the
        	// screen; no further state is scheduled from here.
        	progressDialog.getButton(progressDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            break;
			
		case ST_TIMEOUT_CONNECTION:
			// Timing example: a 60 s reply wait expires and queues this state 2 s later, and this
			// state waits 2 s more, so the failure message appears about 64 s after the wait
			// began.
			setState(ST_UPLOAD_NOT_COMPLETED, 2000);
			break;
			
		case ST_FINISH :
    		// Every state that schedules ST_FINISH, or the SUCCESS state before it, sets a dialog
    		// message first, so progressDialog exists here.
    		progressDialog.dismiss();
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		this.finish();
			break;
		}
	}
	
	
	
	/**
	 * Creates the dialog on the first message and afterwards only replaces its text, so one dialog
	 * serves the whole session.
	 */
	private void updateProgressDialogMessage(String message){
		if(progressDialog != null){
			progressDialog.setMessage(message);
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getResources().getString(R.string.app_name));
			progressDialog.setMessage(message);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", (new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                // Closes the activity as well as the dialog.
	                finish();
	            }
	            
	        }));
			
			progressDialog.show();
			// getButton returns a button only after show(), so the hiding must come after it.
			progressDialog.getButton(progressDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);					
		}
	}
	
	
	/**
	 * Returns at once when no wait is armed, so extra calls have no effect. Cancelling stops the
	 * timer's thread, and clearing the field forces a fresh Timer on the next start.
	 */
	private void cancelWaitResponseTimer(){
		if(mTimeoutTimer == null) return;
		mTimeoutTimer.cancel();
		mTimeoutTimer.purge();
		mTimeoutTimer = null;
	}
	
	
	
	private void sendStartUploadConfiguration(){
		sendMessage(((RemConfigApplication)getApplication()).getRemHD().sendStartUpLoadConfiguration());
    }
	
	
	private void sendConfigurationParam(int index){
		String str = ((RemConfigApplication)getApplication()).getRemHD().sendConfigurationParam(index);
    	// An empty string from getRemHD() means nothing is sent and the list isn't refreshed.
    	if(str.length() == 0) return;
		
    	sendMessage(str);
    }
	
	
	private void sendRequestGp(){
		sendMessage(((RemConfigApplication)getApplication()).getRemHD().sendRequestGp());
    }
	
	
	private boolean checkVersion(){
		return ((RemConfigApplication)getApplication()).getRemHD().checkVersion();
    }
	
	
	
	/**
	 * On expiry the task posts to the handler, which queues ST_TIMEOUT_CONNECTION 2 s later; a
	 * reply that arrives first removes the timer through cancelWaitResponseTimer.
	 */
	private void startWaitResponseTimer(int delay){
		  	// A timer that may still be running is cancelled before mTimeoutTimer is replaced.
		  	// Callers pair each start with a cancel on the next expected response.
		  	cancelWaitResponseTimer();
		  	mTimeoutTimer = new Timer();
		  	mTimeoutTimerTask = new  TimerTask() {
							@Override
							public void run() {
								// post a runnable to the handler
						        handler.post(new Runnable() {
						              @Override
						              public void run() {
						            	  setState(ST_TIMEOUT_CONNECTION, 2000);
						              }
						          });
							}
						};
					mTimeoutTimer.schedule(mTimeoutTimerTask, delay);
    }
	
	
	
	@Override
	public void onCloseAlertDialog() {
		finish();
	}
}
