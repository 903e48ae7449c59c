package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

import mc.demo.apps.database.DeviceMetaData;
import mc.demo.apps.database.RemConfigDataBase;
import mc.demo.apps.remconfig.classes.ConfirmExitDialogListener;
import mc.demo.apps.remconfig.classes.DeviceCursorAdapter;
import mc.demo.apps.remconfig.classes.ItemDeleteDialog;
import mc.demo.apps.remconfig.classes.ItemDialogDeleteListener;
import mc.demo.apps.remconfig.classes.RemConfigAlertDialogListener;

public class MainActivity extends ListActivity implements
		ItemDialogDeleteListener, SearchView.OnQueryTextListener,
		ConfirmExitDialogListener, RemConfigAlertDialogListener {

	private static final int CHILD_VIEW_IDS[] = { R.id.tableId, R.id.name,
			R.id.phonenumber };

	private static RemConfigDataBase mDb = null;
	private static DeviceCursorAdapter cursorAdapter = null; // adapter to bind
																// the cursor to
																// the list view
	private FragmentManager mFragmentMgr = null; // needed to display popup
													// dialog
	private DeviceMetaData mListItemSelectedData = null; // item selected by user

	private ActionBar mActionBar = null;

	// Shared preferences are used to save user preferences
	private SharedPreferences mPrefs = null;
	private SharedPreferences.Editor mEditor = null;

	private boolean mDebugModeOn = false;

	/**
	 * called when the activity is created
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// determine if the application is running in debug mode
		mDebugModeOn = Debug.isDebuggerConnected();
		if (mDebugModeOn) {
			// set the default Language to English
			setLocale(this, "en");
		}

		setContentView(R.layout.layout_main_empty);

		// Get the action bar
		mActionBar = getActionBar();

		// Retrieve user preferences
		mPrefs = getSharedPreferences("rem_config_preferences",
				Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();

		// initialize database
		mDb = ((RemConfigApplication) getApplication()).getDatabase();

		// get the device list fragment manager
		mFragmentMgr = getFragmentManager();

		// filtering is enabled on the list view
		getListView().setTextFilterEnabled(true);

		// set title and subtitle in the actionbar
		mActionBar.setTitle(R.string.title_activity_main);
		mActionBar.setSubtitle(R.string.subtitle_activity_main);

	}

	@Override
	protected void onResume() {
		super.onResume();

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Request permission
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
						123);
			}
		}

		permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Request permission
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								123);
			}
		}

		// prepare the adapter, closing the cursor of the previous resume's one
		if (cursorAdapter != null)
			cursorAdapter.changeCursor(null);
		cursorAdapter = new DeviceCursorAdapter(this, R.layout.layout_main,
				mDb.fetchDevicesWithVersions(), DeviceMetaData.COLUMNS, CHILD_VIEW_IDS);

		if (cursorAdapter.getCursor().getCount() > 0) {

			getListView().setVisibility(View.VISIBLE);
			getListView().setAdapter(cursorAdapter);

			// Register callback to be invoked for filtering of items when
			// requested
			// Called when the user changes the query text that is being
			// filtered.
			cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return mDb.filterDevices(constraint.toString());
				}
			});

			getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {

							if (!validateSettings()) {
								// if host settings are not valid, then inform
								// user and exit
								RemConfigAlertDialog alert = RemConfigAlertDialog
										.newInstance(R.string.text_msg_invalid_settings);
								alert.show(getFragmentManager(),
										"rem_config_alert_dialog");
								return;
							}

							if (configureADevice(v)) {

								// store current name on the shared preference
								mEditor.commit();

								Intent intent = new Intent(
										getApplicationContext(),
										DeviceConfigurationActivity.class);
								startActivity(intent);
							}
						}

					});

			getListView().setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View v, int position, long id) {

							registerForContextMenu(v);

							return false;
						}
					});

			getListView().setOnCreateContextMenuListener(
					new View.OnCreateContextMenuListener() {

						@Override
						public void onCreateContextMenu(ContextMenu menu,
								View v, ContextMenu.ContextMenuInfo menuInfo) {

							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
							TextView selected = (TextView) info.targetView
									.findViewById(R.id.name);
							String menuTitle = selected.getText().toString();

							menu.add(0, R.id.modifyChild, 1,
									R.string.menu_activity_main_context_edit);
							menu.add(0, R.id.deleteChild, 2,
									R.string.menu_activity_main_context_delete);

							menu.setHeaderTitle(menuTitle);
							menu.setHeaderIcon(R.drawable.ic_launcher);

						}

					});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onBackPressed() {

		// open the confirm exit dialog
		ConfirmExitDialog confirm = ConfirmExitDialog.newInstance();
		confirm.show(getFragmentManager(), "rem_config_exit_dialog");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// reference to the search bar
		SearchView searchView = (SearchView) menu.findItem(R.id.mnuSearch)
				.getActionView();
		// Assign the listener to that action item
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.mnuNew:

			// open editor
			Intent intent = new Intent(getApplicationContext(),
					DeviceEditActivity.class);

			// set current device to edit
			mListItemSelectedData = new DeviceMetaData();
			mListItemSelectedData.setID("-1");

			// put parcelable data within the intent
			intent.putExtra("DeviceSelected", mListItemSelectedData);
			startActivity(intent);

			break;

		case R.id.mnuSettings:

			// start settings activity
			intent = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(intent);

			break;

		case R.id.mnuHelp:

			// start help activity
			intent = new Intent(getApplicationContext(),
					HelpListActivity.class);
			startActivity(intent);

			break;

		case R.id.mnuExport:

			// export db
			exportDataBase();

			break;

		case R.id.mnuImport:

			// import db
			importDataBase();

			// recreate the activity to reload the imported data
			recreate();

			break;

		case R.id.mnuExit:

			finish();

			break;

		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// var init
		String deviceId = "";
		String deviceName = "";
		String phoneNumber = "";
		String secPassword = "";
		String apn = "";

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// get the selected item
		View targetView = info.targetView;

		// information related to the device selected
		deviceId = String.valueOf(((TextView) targetView.findViewById(R.id.tableId))
				.getText());
		deviceName = String.valueOf(((TextView) targetView
				.findViewById(R.id.name)).getText());
		phoneNumber = String.valueOf(((TextView) targetView
				.findViewById(R.id.phonenumber)).getText());
		secPassword = String.valueOf(((TextView) targetView
				.findViewById(R.id.securitypassword)).getText());
		apn = String.valueOf(((TextView) targetView.findViewById(R.id.apn))
				.getText());

		mListItemSelectedData = new DeviceMetaData();
		mListItemSelectedData.setID(deviceId);
		mListItemSelectedData.setName(deviceName);
		mListItemSelectedData.setPhoneNumber(phoneNumber);
		mListItemSelectedData.setSecurityPassword(secPassword);
		mListItemSelectedData.setApn(apn);

		switch (item.getItemId()) {
		case R.id.modifyChild:

			// open editor
			Intent intent = new Intent(getApplicationContext(),
					DeviceEditActivity.class);

			// put parcelable data within the intent
			intent.putExtra("DeviceSelected", mListItemSelectedData);
			startActivity(intent);
			return true;

		case R.id.deleteChild:

			// open delete dialog
			ItemDeleteDialog alert = ItemDeleteDialog
					.newInstance(mListItemSelectedData);
			alert.show(mFragmentMgr, "rem_config_delete_item_dialog");
			return true;

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * called when the user type something on the search bar field
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		cursorAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	// this is called when the user click ok on the popup dialog
	public void OnFinishDialog(String deviceId) {

		if (deviceId.equalsIgnoreCase("-1"))
			return;

		mDb.deleteADevice(deviceId);

		// reload the list, keeping the adapter's filter for the search bar
		cursorAdapter.changeCursor(mDb.fetchDevicesWithVersions());

	}

	// method used to set locale
	@SuppressWarnings("deprecation")
	private void setLocale(Context context, String language) {

		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());

	}

	private boolean validateSettings() {
		// host setup
		String hostAddress = mPrefs.getString("pref_remlink_address", "");
		String hostPort = mPrefs.getString("pref_remlink_port", "");
		String hostUser = mPrefs.getString("pref_remlink_username", "");
		String hostPwd = mPrefs.getString("pref_remlink_password", "");

		if (hostAddress.length() > 0 && hostPort.length() > 0
				&& hostUser.length() > 0 && hostPwd.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	// method used to transfer device configuration data into application
	private boolean configureADevice(View viewSelected) {


		if (viewSelected == null) {
			return false;
		}

		// var init
		String deviceName = "";
		String phoneNumber = "";
		String tableId = "";
		String secPassword = "";
		String apn = "";
		String sent = "";
		String kind = "";

		// information related to the device selected
		deviceName = ((TextView) viewSelected.findViewById(R.id.name))
				.getText().toString();
		phoneNumber = ((TextView) viewSelected.findViewById(R.id.phonenumber))
				.getText().toString();
		tableId = ((TextView) viewSelected.findViewById(R.id.tableId))
				.getText().toString();
		secPassword = ((TextView) viewSelected
				.findViewById(R.id.securitypassword)).getText().toString();
		apn = ((TextView) viewSelected.findViewById(R.id.apn)).getText()
				.toString();
		sent = ((TextView) viewSelected.findViewById(R.id.sent)).getText()
				.toString();
		boolean bsent = !sent.equals("0") ? true : false;
		kind = ((TextView) viewSelected.findViewById(R.id.kind)).getText()
				.toString();

		// store name and id of the selected device
		mEditor.putString("pref_selected_name", deviceName);
		mEditor.putString("pref_selected_id", tableId);

		// transfer information about user selection to allow configuration
		// activity to show data
		((RemConfigApplication) getApplication()).getRemHD().setShowName(deviceName);
		((RemConfigApplication) getApplication()).getRemHD().setPhoneNumber(phoneNumber);
		((RemConfigApplication) getApplication()).getRemHD().setSecurityPassword(secPassword);
		((RemConfigApplication) getApplication()).getRemHD().setId(Integer.parseInt(tableId));
		((RemConfigApplication) getApplication()).getRemHD().setApn(apn);
		((RemConfigApplication) getApplication()).getRemHD().setSent(bsent);
		((RemConfigApplication) getApplication()).getRemHD().setClassName(kind);

		// load configuration from database
		((RemConfigApplication) getApplication()).getRemHD()
				.loadConfigurationFromDataBase();

		return true;
	}

	// method used to export data base
	private void exportDataBase() {

		File sd = null;

		try {
			sd = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			if (sd.canWrite()) {
				String currentDBPath = getApplicationContext().getDatabasePath(
						"remConfigDb.db").toString();
				String backupDBPath = "REMHD_CONFIG_BACKUP";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				try (FileChannel src = new FileInputStream(currentDB).getChannel();
						FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
					dst.transferFrom(src, 0, src.size());
				}

				Toast.makeText(getBaseContext(), "Esportazione conclusa",
						Toast.LENGTH_LONG).show();

			}

		} catch (Exception e) {

			Toast.makeText(getBaseContext(),
					"Errore durante l'esportazione", Toast.LENGTH_LONG).show();

		}

	}

	// method used to import data base
	private void importDataBase() {

		File sd = null;

		try {
			sd = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			if (sd.canRead()) {
				String currentDBPath = getApplicationContext().getDatabasePath(
						"remConfigDb.db").toString();
				String backupDBPath = "REMHD_CONFIG_BACKUP";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				// the database is closed while its file is overwritten, then opened again
				mDb.close();
				try (FileChannel src = new FileInputStream(backupDB).getChannel();
						FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
					dst.transferFrom(src, 0, src.size());
				} finally {
					mDb.open();
				}

				Toast.makeText(getBaseContext(), "Importazione conclusa",
						Toast.LENGTH_LONG).show();

			}

		} catch (Exception e) {

			Toast.makeText(getBaseContext(), "Errore durante l'importazione",
					Toast.LENGTH_LONG).show();

		}

	}

	public static class ConfirmExitDialog extends DialogFragment {

		static ConfirmExitDialog newInstance() {

			return new ConfirmExitDialog();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.layout_confirm_exit_dialog,
					container);

			getDialog()
					.setTitle(R.string.menu_activity_main_exit);

			// exit button
			Button btnExit = (Button) v.findViewById(R.id.btnExit);
			btnExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// notify the activity which created this dialog
					ConfirmExitDialogListener activity = (ConfirmExitDialogListener) getActivity();
					activity.OnConfirmExitDialog();

					getDialog().dismiss();
				}

			});

			// cancel button
			Button btnCancel = (Button) v.findViewById(R.id.btnCancelExit);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getDialog().dismiss();

				}
			});

			return v;
		}

	}

	@Override
	public void OnConfirmExitDialog() {
		finish();
	}

	@Override
	public void onCloseAlertDialog() {

	}

}
