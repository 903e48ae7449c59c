/*
 * Shows the two RemLink settings, server address and account, as a list, opens an edit dialog for
 * the tapped row and saves that dialog's result. onCreate sets up the preferences, the editor and
 * the fragment manager. onResume reloads all five preference keys into a RemLinkConfig and into
 * three parallel arrays that back the list. A dialog's Save button updates its own RemLinkConfig
 * and hands it to onFinishEditSettingsDialog, which writes every key, commits and refreshes the
 * arrays.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mc.demo.apps.remconfig.classes.EditSettingsDialogListener;
import mc.demo.apps.remconfig.classes.RemLinkConfig;
import mc.demo.apps.remconfig.classes.SettingArrayAdapter;

/**
 * This activity allows user to change application's settings.
 * Settings are displayed in the list view and every setting can be
 * edited. If setting is being edited (or changed) values are immediately
 * store in Android's shared preferences and displayed back to user in
 * a list view again. if user will restart application then saved values
 * are immediately reloaded from shared preferences
 * */

public class SettingsActivity extends ListActivity implements EditSettingsDialogListener {

    private ActionBar 									mActionBar;
    private ArrayAdapter<String>						mAdapter;
    private RemLinkConfig 								mRemLinkConfig;
    /**
     * Parallel arrays indexed by list row: 0 is the address row, 1 the account row; the length of
     * 2 matches the two positions the click listener handles.
     */
    private String										mSettingsLabels[] = new String[2];
    private String										mSettingsValues[] = new String[2];
    private String										mSettingsDefaults[] = new String[2];
    
    private FragmentManager 							mFragmentMgr;
    private	SharedPreferences 							mPrefs;
    /**
     * Being static, the editor is shared by every instance of this activity and reassigned by each
     * onCreate.
     */
    private static SharedPreferences.Editor 			mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // get shared preferences and init editor
        mPrefs = getSharedPreferences("rem_config_preferences", MODE_PRIVATE);
        // The editor must exist before any dialog calls onFinishEditSettingsDialog, which writes
        // through it.
        mEditor = mPrefs.edit();
        
        // get action bar and display title and subtitle in action bar
        mActionBar = getActionBar();
        mActionBar.setTitle(R.string.app_name);
        mActionBar.setSubtitle(R.string.title_activity_settings);

        // holder for the RemLink settings which are displayed in the list
        mRemLinkConfig = new RemLinkConfig();
        
        // Kept for the click listener, which shows the dialogs through it.
        mFragmentMgr = getFragmentManager();
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	// load settings values
        mRemLinkConfig.setIp(mPrefs.getString("pref_remlink_address", ""));
        mRemLinkConfig.setPort(mPrefs.getString("pref_remlink_port", ""));
        mSettingsLabels[0] = getResources().getString(R.string.text_settings_remlink_address);
        mSettingsValues[0] = mRemLinkConfig.getIp() + " : " + mRemLinkConfig.getPort();
        mSettingsDefaults[0] = "";

        mRemLinkConfig.setUsername(mPrefs.getString("pref_remlink_username", ""));
        mRemLinkConfig.setPassword(mPrefs.getString("pref_remlink_password", ""));
        // The default flag is stored as the text "true" or "false" rather than as a boolean
        // preference.
        mRemLinkConfig.setDefault(mPrefs.getString("pref_remlink_account_default", "false"));
        mSettingsLabels[1] = getResources().getString(R.string.text_settings_remlink_user);
        mSettingsValues[1] = mRemLinkConfig.getUsername() + " : " + mRemLinkConfig.getPassword();
        // Only row 1 has a default flag; row 0 gets an empty string.
        mSettingsDefaults[1] = mRemLinkConfig.getDefault();
        
        // display list
        mAdapter = new SettingArrayAdapter(this, mSettingsLabels, mSettingsValues, mSettingsDefaults);
        setListAdapter(mAdapter);

        ListView listView = getListView();
        // assigning click listener to perform when user clicks on setting
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions other than 0 and 1 open nothing.
                if(position == 0) {
                	
                	// Both dialogs are shown under the same fragment tag and receive the current
                	// mRemLinkConfig.
                	RemLinkIpAddressSettingDialog.newInstance(mRemLinkConfig).show(mFragmentMgr, "rem_config_settings_dialog");
                }
                if(position == 1) {
                	
                	RemLinkAccountSettingDialog.newInstance(mRemLinkConfig).show(mFragmentMgr, "rem_config_settings_dialog");
                }
            }
        });
        
    }

    /**
     * Writes all five keys whichever dialog finished, since both dialogs return a full
     * RemLinkConfig.
     */
    @Override
    public void onFinishEditSettingsDialog(RemLinkConfig settings) {
    	
    	//save settings into shared preferences
    	mEditor.putString("pref_remlink_address", settings.getIp());
    	mEditor.putString("pref_remlink_port", settings.getPort());
    	mEditor.putString("pref_remlink_username", settings.getUsername());
    	mEditor.putString("pref_remlink_password", settings.getPassword());
    	mEditor.putString("pref_remlink_account_default", settings.getDefault());
    	// commit writes synchronously, so the values are stored before the list is refreshed.
    	mEditor.commit();
    	
        // a dialog restored by the system returns a copy: keep it for the list and the next dialog
        mRemLinkConfig = settings;
        // update list view to display all changes
        mSettingsValues[0] = mRemLinkConfig.getIp() + " : " + mRemLinkConfig.getPort();
        // Only the values and the default flag change; the labels set in onResume stay as they
        // are.
        mSettingsValues[1] = mRemLinkConfig.getUsername() + " : " +mRemLinkConfig.getPassword();
        mSettingsDefaults[1] = mRemLinkConfig.getDefault();
        // These are the same arrays given to the adapter in onResume; this asks the list to redraw
        // from them.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the menu stays empty.
        return true;
    }
    
    
    /**
     * Edits the username, password and default flag of the RemLinkConfig passed to newInstance,
     * then returns it to the host activity; static so the fragment manager can recreate it without
     * an enclosing activity instance.
     */
    public static class RemLinkAccountSettingDialog extends DialogFragment implements
    																			  	TextView.OnEditorActionListener {

    	private RemLinkConfig 	_settings;
    	
	    /**
	     * Passes the config through the arguments bundle, which the fragment manager keeps when it
	     * recreates the fragment, unlike a field set by a constructor.
	     */
	    static RemLinkAccountSettingDialog newInstance(RemLinkConfig settings) {
	    	RemLinkAccountSettingDialog dlg = new RemLinkAccountSettingDialog();
	    
	        Bundle args = new Bundle();
	        args.putParcelable("settings", settings);
	        dlg.setArguments(args);
	
	        return dlg;
	    }
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {   
		
			// The config is read here from the "settings" argument that newInstance stored.
			super.onCreate(savedInstanceState);

			// retrieve passed settings
			_settings = getArguments().getParcelable("settings");		
		}
		
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	
	    	View 		view ;		
	    	
	    	view = inflater.inflate(R.layout.layout_settings_remlink_account_edit_dialog, container);

	    	getDialog().setTitle(R.string.text_settings_remlink_user);  
	    	    	
	    	final EditText lUserEdt = (EditText) view.findViewById(R.id.edtUserName);
	    	final EditText lPasswordEdt = (EditText) view.findViewById(R.id.edtPassword);
	    	final CheckBox	lDefault = (CheckBox) view.findViewById(R.id.checkBoxDefault);
			
	    	lUserEdt.setText(_settings.getUsername());
	    	lPasswordEdt.setText(_settings.getPassword());
	    	// parseBoolean yields true only for "true", ignoring case; any other stored text,
	    	// including an empty string, leaves the box unchecked.
	    	lDefault.setChecked(Boolean.parseBoolean(_settings.getDefault()));
	    	
	    	final Button lSaveBtn = (Button) view.findViewById(R.id.btnSave);
	    	lSaveBtn.setOnClickListener(new View.OnClickListener() {
			        				        				
				public void onClick(View v) {
			
			    	_settings.setUsername(lUserEdt.getText().toString());
			    	_settings.setPassword(lPasswordEdt.getText().toString());
			    	// Stores the checkbox as "true" or "false", the form parseBoolean reads back
			    	// above.
			    	_settings.setDefault(Boolean.toString(lDefault.isChecked()));
			    	
	                // Return input text to activity
	                EditSettingsDialogListener activity = (EditSettingsDialogListener) getActivity();
	                // The host activity must implement EditSettingsDialogListener or the cast
	                // above throws ClassCastException.
	                activity.onFinishEditSettingsDialog(_settings);	                
	                // The dialog closes only after the activity has saved and shown the new
	                // values.
	                getDialog().dismiss();
				} 
	    	});
	    	
	    	return view;
	    }
     
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	      
	    	// Returning false leaves editor actions to the default handling.
	    	return false;
	    }
    }
    
    /**
     * Edits the server IP and port of the RemLinkConfig passed to newInstance and returns it to
     * the host activity through the same listener callback as the account dialog.
     */
    public static class RemLinkIpAddressSettingDialog extends DialogFragment implements
    																				TextView.OnEditorActionListener {

    	private RemLinkConfig 	_settings;
    	
	    static RemLinkIpAddressSettingDialog newInstance(RemLinkConfig settings) {
	    	RemLinkIpAddressSettingDialog dlg = new RemLinkIpAddressSettingDialog();
	    
	        Bundle args = new Bundle();
	        args.putParcelable("settings", settings);
	        dlg.setArguments(args);
	
	        return dlg;
	    }
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {   
		
			super.onCreate(savedInstanceState);

			// retrieve passed settings
			_settings = getArguments().getParcelable("settings");		
		}
		
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	
	    	View 		view ;		
	    	
	    	view = inflater.inflate(R.layout.layout_settings_remlink_address_edit_dialog, container);

	    	// Uses the same string as row 0's label, so the dialog title matches the tapped row.
	    	getDialog().setTitle(R.string.text_settings_remlink_address);
	
	    	final EditText lIpEdt = (EditText) view.findViewById(R.id.edtIpAddress);
	    	final EditText lPortEdt = (EditText) view.findViewById(R.id.edtPort);
	    	
	    	lIpEdt.setText(_settings.getIp());
	    	lPortEdt.setText(_settings.getPort());

	    	final Button lSaveBtn = (Button) view.findViewById(R.id.btnSave);
	    	lSaveBtn.setOnClickListener(new View.OnClickListener() {
			        				        				
				public void onClick(View v) {
			    	
			    	// The IP is trimmed of surrounding whitespace; the port is stored exactly as
			    	// typed.
			    	_settings.setIp(lIpEdt.getText().toString().trim());
			    	_settings.setPort(lPortEdt.getText().toString());
			    	
	                // Return input text to activity
	                EditSettingsDialogListener activity = (EditSettingsDialogListener) getActivity();
	                // As in the account dialog, the host must implement
	                // EditSettingsDialogListener.
	                activity.onFinishEditSettingsDialog(_settings);	                
	                getDialog().dismiss();
				} 
	    	});
	    	
	    	return view;
	    }
     
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	      
	    	return false;
	    }
    }
}
