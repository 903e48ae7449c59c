/*
 * Keeps app-wide state for the process. On creation it opens a RemConfigDataBase, gives it to a
 * new RemClass and sets the connection flag to false. Other code then reaches the database, the
 * device object and the flag through the public methods, while connect and disconnect only flip
 * the flag. The package-private constants are keys for preferences, notification ids and help
 * topics.
 */
package mc.demo.apps.remconfig;

import android.app.Application;

import mc.demo.apps.database.RemConfigDataBase;
import mc.demo.apps.remconfig.classes.RemClass;

public class RemConfigApplication extends Application{
	//Constant fields
	final String RC_PREFERENCES = "rem_config_preferences"; 
	
	//Notification Ids
	final int NOTIFICATION_NOT_LINKED = 1;
	final int NOTIFICATION_LINKED = 2;
	
		//Preferences fields
	final String RC_PREF_SELECTED_NAME = "pref_selected_name";
	final String RC_PREF_SELECTED_ID = "pref_selected_id";
	final String RC_PREF_REMLINK_ADDRESS = "pref_remlink_address";
	final String RC_PREF_REMLINK_PORT = "pref_remlink_port";
	final String RC_PREF_REMLINK_USER = "pref_remlink_username";
	final String RC_PREF_REMLINK_PASSWORD = "pref_remlink_password";
	final String RC_PREF_REMLINK_ACCOUNT_DEFAULT = "pref_remlink_account_default";
	
	//Help keys
	final int HELP_NEW_DEVICE = 0;
	final int HELP_UPD_DEVICE = 1;
	final int HELP_SETTINGS_IP_REMLINK = 2;
	final int HELP_SETTINGS_USER_REMLINK = 3;
	final int HELP_DEL_DEVICE = 4;
	final int HELP_SEND_CONFIGURATION = 5;
	final int HELP_DOWNLOAD_CONFIGURATION = 6;
	final int HELP_SETUP_PARAM = 7;
	final int HELP_SEND_SINGLE_PARAM = 8;
	final int HELP_ADD_TO_FAVORITES = 9;
	final int HELP_EXPORT = 10;
	final int HELP_IMPORT = 11;
	
	//variables
	private RemConfigDataBase mRemConfigDB;  //RemConfig Database
	private boolean mConnectionState; //state of connection
	private RemClass mRemHD;  //RemHD device
	
	@Override
    public void onCreate() {
	    super.onCreate();
	    
	    //RemConfig Database - Open database
		mRemConfigDB = new RemConfigDataBase(getApplicationContext());
		// The database is opened once here, and getDatabase returns this same opened instance.
		mRemConfigDB.open();	
		
		//Set up connection
		mConnectionState = false;
		
		//Set up RemHD variable
		mRemHD = new RemClass();
		// setDb runs right after construction, so the device object holds the opened database
		// before getRemHD can return it.
		mRemHD.setDb(mRemConfigDB);
    }
	
	/*Public methods*/
	public RemConfigDataBase getDatabase(){
		return this.mRemConfigDB;
	}
	
	public RemClass getRemHD(){
		return this.mRemHD;
	}
	
	public void setRemHD(RemClass _mRemHD){
		// Unlike onCreate, this does not call setDb on the replacement object.
		this.mRemHD = _mRemHD;
	}
	
	public boolean isConnectionUp(){
		return mConnectionState;
	}
	
	public void connect(){
		mConnectionState = true;
	}
	
	public void disconnect(){
		mConnectionState = false;
	}
}
