/*
 * Shows the selected device's configuration parameters in an expandable list, grouped by group
 * name, and lets the user edit values, manage favorite values, save the configuration to a file
 * and drive SMS exchanges with the device. The list is rebuilt on every resume, either from the
 * database or, when mFileNameToLoad is set, from a saved "|"-separated file. SMS flows run through
 * a small state machine: setState schedules a task on mProcessTimer that posts to the UI-thread
 * handler, sets mState and calls processState, which sends, registers the receiver, waits under a
 * timeout timer and finally tears everything down in ST_FINISH. mMode records which action started
 * a flow, so the progress icon, the settings callback and the reply dialog can react to it. Nested
 * DialogFragments collect input and report back by casting getActivity() to the listener
 * interfaces this activity implements.
 */
package mc.demo.apps.remconfig;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.DeviceVersionMetaData;
import mc.demo.apps.database.FavoriteMetaData;
import mc.demo.apps.database.RemConfigDataBase;
import mc.demo.apps.remconfig.classes.AddToFavoritesDialogListener;
import mc.demo.apps.remconfig.classes.EditSettingsDialogListener;
import mc.demo.apps.remconfig.classes.EditValueDialogListener;
import mc.demo.apps.remconfig.classes.ExpandableListAdapter;
import mc.demo.apps.remconfig.classes.RemConfigAlertDialogListener;
import mc.demo.apps.remconfig.classes.RemConfigSmsReceiver;
import mc.demo.apps.remconfig.classes.RemLinkConfig;
import mc.demo.apps.remconfig.classes.RemSmsIncomeEvent;
import mc.demo.apps.remconfig.classes.RemSmsIncomeListener;
import mc.demo.apps.remconfig.classes.RemoveFavoriteEvent;
import mc.demo.apps.remconfig.classes.RemoveFavoriteListener;
import mc.demo.apps.remconfig.classes.SendASingleItemListener;
import mc.demo.apps.remconfig.classes.SendCommandListener;

/**
 * Implements every callback interface its nested dialogs call through getActivity(), so those
 * dialogs must be hosted by this activity for their casts to succeed.
 */
public class DeviceConfigurationActivity extends Activity implements EditValueDialogListener,
                                                                    EditSettingsDialogListener, AddToFavoritesDialogListener,
                                                                    SendASingleItemListener, RemConfigAlertDialogListener, SendCommandListener {

    /**
     * The list view starts hidden in onResume and is shown only when at least one group was
     * loaded.
     */
    private ExpandableListView expListView;
    private ExpandableListAdapter listAdapter;
    /**
     * Group names in display order; each one is also the key of its rows in listDataChild, and
     * both collections are replaced by every prepareListData call.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<DeviceConfigurationMetaData>> listDataChild;

    /**
     * Broadcast action for incoming SMS, used to build the receiver's filter when the flow enters
     * ST_SMS_WAITING.
     */
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Normal flow: SENDING, then WAITING, then SMS_INCOME or PARAM_SET_SMS_INCOME depending on the
     * reply text, then SHOW_MESSAGE or SHOW_MESSAGE_PARAM_SET, then FINISH; CANCEL and
     * TIMEOUT_CONNECTION also end in FINISH.
     */
    static final int ST_SMS_SENDING = 1;
    static final int ST_SMS_WAITING = 2;
    static final int ST_SMS_INCOME = 3;
    static final int ST_SHOW_MESSAGE = 4;
    static final int ST_CANCEL = 5;
    static final int ST_PARAM_SET_SMS_INCOME = 6;
    static final int ST_SHOW_MESSAGE_PARAM_SET = 7;
    static final int ST_FINISH = 99;
    static final int ST_TIMEOUT_CONNECTION = 98;

    /**
     * Set by the menu or by the in-service callback before a flow starts; read to pick the
     * progress icon, the activity opened after a skipped SMS and the buttons shown in
     * ShowSmsDialog.
     */
    static final int MODE_UPLOAD_CONFIGURATION = 1000;
    static final int MODE_DOWNLOAD_CONFIGURATION = 1001;
    static final int MODE_SETTING_OUT_OF_SERVICE = 1002;
    static final int MODE_SETTING_IN_SERVICE = 1003;

    static final int REQUEST_CODE_FOR_UPLOAD_CONFIGURATION = 2000;

    /**
     * Written only inside the runnable posted by setState, right before processState reads it, so
     * both happen on the UI thread.
     */
    private int mState;
    private int mMode;

    /**
     * Holds a fresh Timer while a reply is awaited and is null otherwise; cancelWaitResponseTimer
     * relies on the null to do nothing when no wait is running.
     */
    private Timer mTimeoutTimer = null;
    private TimerTask mTimeoutTimerTask = null;
    /**
     * Created lazily by updateProgressDialogMessage and set back to null in ST_FINISH, so each
     * flow gets a new dialog with the icon of the mode current at that time.
     */
    private ProgressDialog mProgressDialog;

    /**
     * One Timer created in onCreate and shared by all setState calls; its tasks run on the timer's
     * own thread, which is why they only post to handler.
     */
    private Timer mProcessTimer = null;
    private TimerTask mProcessStateTimerTask = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    final Handler handler = new Handler();

    private SmsManager mSmsManager;

    /**
     * Empty means the list comes from the database; a non-empty name means a saved file is shown,
     * set by onActivityResult and cleared by the save-configuration menu item.
     */
    private String mFileNameToLoad;

    /**
     * Built by showPrepareSmsDialog from the preferences and read again in ST_SMS_SENDING to compose the
     * CONFM message.
     */
    private RemLinkConfig mSettings;

    private RemConfigSmsReceiver mSmsReceiver;

    private RemSmsIncomeListener mRemSmsIncomeLstn;

    private RemoveFavoriteListener mRemoveFavoriteLstn;

    /**
     * Text of the last incoming SMS, passed to ShowSmsDialog when the reply is shown.
     */
    private String mSmsReceivedText;
    private ActionBar mActionBar;

    private SharedPreferences mPrefs;

    /**
     * Read from preferences in every onResume, with "NN" when nothing was stored; the id filters
     * all database queries and is written into rows parsed from files.
     */
    private String mSelectedIdStr;
    private String mSelectedNameStr;
    private RemConfigDataBase mDb;
    private FragmentManager mFragmentMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_configuration_device);
        mActionBar = getActionBar();
        // The database object is owned by the application and shared with other screens.
        mDb = ((RemConfigApplication)getApplication()).getDatabase();
        expListView = (ExpandableListView) findViewById(R.id.lvExp);

        mFragmentMgr = getFragmentManager();

        // The same preferences file holds the selection and the connection settings.
        mPrefs = getSharedPreferences("rem_config_preferences", MODE_PRIVATE);

        mSmsManager = SmsManager.getDefault();

        mProcessTimer = new Timer();

        // Called with each SMS event from the getRemHD object while the listener is registered; a
        // reply containing "PARAM SET" takes the single-parameter path, any other text the generic
        // reply path, both one second later.
        mRemSmsIncomeLstn = new RemSmsIncomeListener() {
            @Override
            public void smsIncome (RemSmsIncomeEvent e) {
                mSmsReceivedText = e.getSmsText();

                if (mSmsReceivedText.contains("PARAM SET")) {
                    setState(ST_PARAM_SET_SMS_INCOME, 1000);
                } else {
                    setState(ST_SMS_INCOME, 1000);
                }
            }
        };

        // The event carries the map built by ItemConfigurationDialog, whose "id" entry is the
        // favorite's table id, so a deletion in the dropdown also deletes the database row.
        mRemoveFavoriteLstn = new RemoveFavoriteListener() {
            @Override
            public void remove(RemoveFavoriteEvent e) {
                String id = e.getFavorite().get("id");
                mDb.deleteAFavoriteById(id);
            }
        };

        mSmsReceiver = new RemConfigSmsReceiver();

        // Starts empty so the first onResume loads from the database.
        mFileNameToLoad = new String();

            // Each SMS permission is checked separately and asked for only when no rationale needs
            // to be shown first; the missing ones go in one request, as only one can be pending.
            ArrayList<String> smsPermissions = new ArrayList<String>();
            int smsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS);

            if (smsPermission != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.SEND_SMS)) {
                    smsPermissions.add(android.Manifest.permission.SEND_SMS);

                }
            }

        smsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS);

        if (smsPermission != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_SMS)) {
                smsPermissions.add(Manifest.permission.READ_SMS);

            }
        }

        smsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS);

        if (smsPermission != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.RECEIVE_SMS)) {
                smsPermissions.add(Manifest.permission.RECEIVE_SMS);

            }
        }

        if (!smsPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, smsPermissions.toArray(new String[0]), 123);
        }
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Read here rather than in onCreate so a device chosen on another screen is picked up when
        // the user comes back.
        mSelectedNameStr = mPrefs.getString("pref_selected_name", "NN");
        mSelectedIdStr = mPrefs.getString("pref_selected_id", "NN");

        expListView.setVisibility(View.GONE);

        // Both branches rebuild listDataHeader and listDataChild and refresh the menu, whose items
        // depend on the data source and on whether any rows exist.
        if (mFileNameToLoad.isEmpty()) {
            prepareListData();
            invalidateOptionsMenu();
        } else {
            prepareListData(mFileNameToLoad);
            invalidateOptionsMenu();
        }

        // A new adapter is built on the fresh collections at every resume, so edits saved to the
        // database show up after returning to this screen.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        if (listDataHeader.size() > 0) {
            expListView.setVisibility(View.VISIBLE);
            expListView.setAdapter(listAdapter);

            // A device with a single group opens it directly.
            if (listDataHeader.size() == 1) {
                expListView.expandGroup(0);
            }

            // A tap on a parameter gathers that parameter's saved favorites and the descriptions
            // of all favorites, then opens the edit dialog; returning true marks the click
            // handled.
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    if (listAdapter.isChildSelectable(groupPosition, childPosition)) {

                        // These stay null when a query returns no cursor, and the dialog receives
                        // null lists in that case.
                        ArrayList<FavoriteMetaData> favoritesParams = null;
                        ArrayList<String> favoritesSet = null;

                        String key = listDataHeader.get(groupPosition);
                        List<DeviceConfigurationMetaData> children = listDataChild.get(key);

                        String paramId = children.get(childPosition).getParamid();

                        Cursor cur = mDb.fetchFavoritesByParamId(paramId);

                        if( cur  != null){
                            favoritesParams = new ArrayList<FavoriteMetaData>();
                            // On an empty cursor moveToFirst leaves it after the last row, so the
                            // loop does not run and the list stays empty.
                            cur.moveToFirst();
                            while(!cur.isAfterLast()){
                                FavoriteMetaData f = new FavoriteMetaData();
                                f.setId(cur.getString(cur.getColumnIndex(FavoriteMetaData.ID)));
                                f.setParamid(cur.getString(cur.getColumnIndex(FavoriteMetaData.PARAMID)));
                                f.setDescription(cur.getString(cur.getColumnIndex(FavoriteMetaData.DESCRIPTION)));
                                f.setValue(cur.getString(cur.getColumnIndex(FavoriteMetaData.VALUE)));
                                favoritesParams.add(f);
                                cur.moveToNext();
                            }
                            cur.close();
                        }

                        // Second query over all favorites, whose descriptions feed the
                        // autocomplete of the favorite name field.
                        cur = mDb.fetchFavorites();

                        if( cur  != null){
                            favoritesSet = new ArrayList<String>();
                            cur.moveToFirst();
                            while(!cur.isAfterLast()){
                                favoritesSet.add(cur.getString(cur.getColumnIndex(FavoriteMetaData.DESCRIPTION)));
                                cur.moveToNext();
                            }
                            cur.close();
                        }

                        // Registering mRemoveFavoriteLstn links a deletion made in the dialog's
                        // dropdown to the database delete in this activity.
                        ItemConfigurationDialog dlg = ItemConfigurationDialog.newInstance(
                                children.get(childPosition),
                                favoritesParams,
                                favoritesSet);
                                dlg.addRemoveFavoriteListener(mRemoveFavoriteLstn);
                                dlg.show(mFragmentMgr,
                                "rem_config_item_configuration_dialog");
                        return true;
                    }
                    return false;
                }
            });

            // Long clicks report flat positions, so the position is converted to a packed
            // group/child position first; only child rows open the single-item SMS dialog, and
            // group rows return false for default handling.
            expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    long packedPos = expListView.getExpandableListPosition(position);
                    if (ExpandableListView.getPackedPositionType(packedPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

                        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                        int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

                        String key = listDataHeader.get(groupPosition);
                        List<DeviceConfigurationMetaData> children = listDataChild.get(key);
                        DialogFragment dlg = SendASingleItem.newInstance(
                                children.get(childPosition));
                        dlg.show(mFragmentMgr,
                                "rem_config_send_single_item_dialog");

                        return true;
                    }

                    return false;
                }
            });

        }

        // The title is the selected device name; the subtitle shows the red unsent notice while
        // getRemHD reports the configuration as not sent.
        mActionBar.setTitle(mSelectedNameStr);

        if (((RemConfigApplication)getApplication()).getRemHD().isSent()) {
            mActionBar.setSubtitle("");
        } else {
            mActionBar.setSubtitle(Html.fromHtml("<font color=\"red\">" + getResources().getString(R.string.text_msg_configuration_unsent) + "</font>"));
        }

        // The out-of-service flag is cleared before the dialog is shown, so the put-in-service
        // prompt appears once and not at every later resume.
        if (((RemConfigApplication)getApplication()).getRemHD().isOutOfService()) {
            ((RemConfigApplication)getApplication()).getRemHD().setOutOfService(false);
            DialogFragment dlg = RemConfigSendCommandDialog.newInstance("COM_IS");
            dlg.show(mFragmentMgr,
                    "rem_config_prepare_sms_put_inservice");
        }

    }

    @Override
    protected void onDestroy () {
        // Teardown mirrors ST_FINISH so a flow still waiting when the activity dies leaves no
        // timer, listener or receiver behind.
        cancelWaitResponseTimer();
        mProcessTimer.cancel();
        handler.removeCallbacksAndMessages(null);

        ((RemConfigApplication)getApplication()).getRemHD().removeRemSmsIncomeEventListener(mRemSmsIncomeLstn);

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is the case outside the waiting part of a flow.
        try {
            unregisterReceiver(mSmsReceiver);
        } catch (java.lang.IllegalArgumentException ex) {

        }

        mSmsReceiver = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.layout_configuration_device, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // While a saved file is shown, only the item that returns to the database configuration
        // stays visible.
        if (!mFileNameToLoad.isEmpty()) {
            menu.findItem(R.id.menu_save_configuration).setVisible(true);
            menu.findItem(R.id.menu_load_configuration).setVisible(false);
            menu.findItem(R.id.menu_load_favorite).setVisible(false);
            menu.findItem(R.id.menu_save_favorite).setVisible(false);
            menu.findItem(R.id.menu_send_configuration).setVisible(false);
        }

        MenuItem item = menu.findItem(R.id.menu_send_configuration);

        if (item != null) {
            // listDataChild is null until the first prepareListData, and an empty configuration
            // hides the send and save items.
            if (listDataChild != null && listDataChild.isEmpty()) {
                item.setVisible(false);
            }
        }

        item = menu.findItem(R.id.menu_save_favorite);

        if (item != null) {
            if (listDataChild != null && listDataChild.isEmpty()) {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the favorites file picker; the chosen name takes effect in the
        // onResume that follows the result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mFileNameToLoad = data.getStringExtra("filename");
            if (mFileNameToLoad == null) {
                ;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Upload and download first go through the SMS preparation dialog; out of service goes
        // through the command dialog; every item is reported as handled.
        switch (item.getItemId()) {
            case R.id.menu_send_configuration:
                mMode = MODE_UPLOAD_CONFIGURATION;
                showPrepareSmsDialog();
                break;
            case R.id.menu_load_configuration:
                mMode = MODE_DOWNLOAD_CONFIGURATION;
                showPrepareSmsDialog();
                break;
            case R.id.menu_set_outofservice:
                mMode = MODE_SETTING_OUT_OF_SERVICE;
                DialogFragment dlg = RemConfigSendCommandDialog.newInstance("COM_FS");
                dlg.show(mFragmentMgr,
                        "rem_config_prepare_sms_outofservice_dialog");
                break;
            case R.id.menu_save_configuration:
                //Leave the loaded file: clear mFileNameToLoad and rebuild the screen
                mFileNameToLoad = new String();
                // recreate runs onCreate and onResume again, which reload the list and the menu
                // from the database.
                recreate();
                break;
            case R.id.menu_load_favorite:
                // Started with request code 1, which onActivityResult checks before reading the
                // "filename" extra.
                Intent intent = new Intent(getApplicationContext(), FavoritesFileListActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.menu_save_favorite:
                FileNameDialog fileNameDialog = FileNameDialog.newInstance();
                fileNameDialog.show(mFragmentMgr, "dialog");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Collects the connection settings, with "ND" for each preference never stored and the APN
     * from the getRemHD object, and shows them in PrepareSmsDialog; the answer comes back in
     * onFinishEditSettingsDialog, and the returned value is not used by the callers.
     */
    private boolean showPrepareSmsDialog() {

        mSettings = new RemLinkConfig();
        mSettings.setIp(mPrefs.getString("pref_remlink_address", "ND"));
        mSettings.setPort(mPrefs.getString("pref_remlink_port", "ND"));
        mSettings.setUsername(mPrefs.getString("pref_remlink_username", "ND"));
        mSettings.setPassword(mPrefs.getString("pref_remlink_password", "ND"));
        mSettings.setApn(((RemConfigApplication)getApplication()).getRemHD().getApn());

        DialogFragment dlg = PrepareSmsDialog.newInstance(mSettings);
        dlg.show(mFragmentMgr,
                "rem_config_prepare_sms_dialog");
        return false;
    }

    /*
     * Preparing the list data
     */
    private void prepareListData () {

        // Column 0 of the group cursor is the group name; it becomes both a header and the key
        // under which that group's rows are stored.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<DeviceConfigurationMetaData>>();

        Cursor curGroup = mDb.fetchDeviceConfigurationGroups(mSelectedIdStr);

        if (curGroup != null && curGroup.getCount() > 0) {
            curGroup.moveToFirst();
            while (!curGroup.isAfterLast()) {

                List<DeviceConfigurationMetaData> items = new ArrayList<>();
                listDataHeader.add(curGroup.getString(0));

                // Rows of one group are read with the same device id and group name, in the order
                // the cursor returns them.
                Cursor curItem = mDb.fetchADeviceConfigurationByGroup(mSelectedIdStr, curGroup.getString(0));

                if (curItem == null) {
                    return;
                }
                curItem.moveToFirst();
                while (!curItem.isAfterLast()) {
                    DeviceConfigurationMetaData metaData = null;
                    try {
                        metaData = cursorToMetaData(curItem);
                    } catch (ParseException e) {

                    }
                    items.add(metaData);
                    curItem.moveToNext();
                }
                curItem.close();

                listDataChild.put(curGroup.getString(0), items);
                curGroup.moveToNext();
            }
        }
        if (curGroup != null) {
            curGroup.close();
        }
    }

    /*
     * Preparing the list data from a saved configuration file
     */
    private void prepareListData (String aFileToOpen) {

        // Each line is "group|paramid|description|value|max|min|maxlength", the layout
        // onFinishAddToFavoritesDialog writes; a line starting with "VERSION" is skipped, and any
        // other line is parsed into a row of its group.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<DeviceConfigurationMetaData>>();

        try {

            // The name is resolved inside the app's private files directory, the same place
            // writeToFile saves to.
            File file = new File(getApplicationContext().getFilesDir(), aFileToOpen);

            String group = new String();

            FileInputStream fin=
                    new FileInputStream(file);

            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

            String line = new String();
            List<DeviceConfigurationMetaData> items = new ArrayList<>();

            try {
                while ((line = reader.readLine()) != null) {

                    // The bar is escaped because split takes a regular expression, where a bare
                    // "|" would mean alternation.
                    String [] prop = line.split("\\|");

                    if (!prop[0].equals("VERSION")) {
                        // Records of one group must be contiguous: a new name stores the rows
                        // collected so far under the previous group and starts a new list, while a
                        // later record of an earlier group is added to the list currently being
                        // filled.
                        int fnd = listDataHeader.indexOf(prop[0]);

                        if (fnd < 0) {
                            if (!group.isEmpty()) {
                                listDataChild.put(group, items);
                                items = new ArrayList<>();
                            }
                            listDataHeader.add(prop[0]);
                            group = prop[0];
                        }
                    }

                    if (!prop[0].equals("VERSION")) {
                        DeviceConfigurationMetaData metaData;

                        try {

                            metaData = stringToMetaData(prop);

                            items.add(metaData);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Logs the first field of every line under an empty tag.
                    Log.d("", prop[0]);
                }
            } finally {
                // The finally block closes the reader even when a read fails; the IOException is
                // still handled by the outer catch.
                reader.close();
            }

            // The loop stores a group only when the next one starts, so the last group's rows are
            // stored here.
            listDataChild.put(group, items);


        } catch(FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies each column of the current cursor row, looked up by name, into a new metadata object;
     * the caller positions the cursor.
     */
    private DeviceConfigurationMetaData cursorToMetaData(Cursor aCursor) throws ParseException
    {
        DeviceConfigurationMetaData metaData = new DeviceConfigurationMetaData();

        metaData.setParamid(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.PARAMID)));
        metaData.setDescription(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.DESCRIPTION)));
        metaData.setDvcid(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.DVCID)));
        metaData.setGroupid(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.GROUP)));
        metaData.setId(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.ID)));
        metaData.setMax(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.MAX)));
        metaData.setMin(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.MIN)));
        metaData.setMaxlength(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.MAXLENGTH)));
        metaData.setValue(aCursor.getString(aCursor.getColumnIndex(DeviceConfigurationMetaData.VALUE)));

        return metaData;
    }

    /**
     * Maps the split fields of one file record; the value is field 3, ahead of max, min and max
     * length, and the device id comes from the current selection, not from the file.
     */
    private DeviceConfigurationMetaData stringToMetaData(String prop[]) throws ParseException
    {
        DeviceConfigurationMetaData metaData = new DeviceConfigurationMetaData();

        metaData.setParamid(prop[1]);
        metaData.setDescription(prop[2]);
        metaData.setGroupid(prop[0]);
        metaData.setDvcid(mSelectedIdStr);
        metaData.setMax(prop[4]);
        metaData.setMin(prop[5]);
        metaData.setMaxlength(prop[6]);
        metaData.setValue(prop[3]);

        return metaData;
    }

    /**
     * Returns null for a null cursor; otherwise the cursor must already be on a row, and the
     * device id again comes from the current selection.
     */
    private DeviceVersionMetaData versionToMetaData(Cursor aCursor) throws ParseException
    {
        if (aCursor == null) {
            return null;
        }

        DeviceVersionMetaData metaData = new DeviceVersionMetaData();

        metaData.setDvcid(mSelectedIdStr);
        metaData.setBootVersion(aCursor.getString(aCursor.getColumnIndex(DeviceVersionMetaData.BOOT_VERSION)));
        metaData.setConfigurationVersion(aCursor.getString(aCursor.getColumnIndex(DeviceVersionMetaData.CONFIGURATION_VERSION)));
        metaData.setFirmwareVersion(aCursor.getString(aCursor.getColumnIndex(DeviceVersionMetaData.FIRMWARE_VERSION)));
        metaData.setIdentification(aCursor.getString(aCursor.getColumnIndex(DeviceVersionMetaData.IDENTIFICATION)));
        metaData.setSerialNumber(aCursor.getString(aCursor.getColumnIndex(DeviceVersionMetaData.SERIAL_NUMBER)));

        return metaData;
    }

    /*
     * This method is called when the user has changed some value in the
     * app list. If the value has changed from the old config the DB state is
     * set to not sent (i.e. red). Otherwise the state is not altered.
     */
    @Override
    public void onFinishEditDialog (DeviceConfigurationMetaData aModifiedItem, boolean bValueChanged, FavoriteMetaData aFavorite) {

        // Delete then insert replaces a favorite stored earlier instead of adding a duplicate.
        if (aFavorite != null) {
            mDb.deleteAFavorite(aFavorite);
            mDb.insertAFavorite(aFavorite);
        }

        // bValueChanged is true only when the edit dialog found the new text different, ignoring
        // case, from the stored value; for example "on" edited to "ON" leaves the sent state
        // alone.
        mDb.updateADeviceConfiguration(aModifiedItem);
        if (bValueChanged == true) {
            mDb.changeADeviceConfigurationState(mSelectedIdStr, false);
            ((RemConfigApplication)getApplication()).getRemHD().setSent(false);
            mActionBar.setSubtitle(Html.fromHtml("<font color=\"red\">" + getResources().getString(R.string.text_msg_configuration_unsent) + "</font>"));

        }

        ((RemConfigApplication)getApplication()).getRemHD().loadConfigurationFromDataBase();
        listAdapter.notifyDataSetChanged();
    }

    /*
     * Called by the SMS preparation dialog: null means continue without sending the SMS
     */
    @Override
    public void onFinishEditSettingsDialog (RemLinkConfig aNewSettings) {

        // Only download and upload open another activity when the SMS is skipped; other modes do
        // nothing.
        if (aNewSettings == null) {
            switch (mMode) {
                case MODE_DOWNLOAD_CONFIGURATION:
                    Intent intent = new Intent(getApplicationContext(), DownLoadConfigurationActivity.class);
                    startActivity(intent);
                    break;
                case MODE_UPLOAD_CONFIGURATION:
                    intent = new Intent(getApplicationContext(), UpLoadConfigurationActivity.class);
                    startActivity(intent);
                    break;
            }
        } else {
            //Set SMS Sending state
            setState(ST_SMS_SENDING, 1000);
        }
    }

    /**
     * The first call creates, titles and shows the dialog with the icon of the current mMode;
     * later calls only change the text, until ST_FINISH dismisses it and sets the field to null.
     */
    private void updateProgressDialogMessage (String aMessage) {

        if (mProgressDialog != null) {
            mProgressDialog.setMessage(aMessage);
        } else {
            mProgressDialog = new ProgressDialog (this);
            mProgressDialog.setMessage(aMessage);
            mProgressDialog.setTitle(R.string.app_name);
            switch (mMode) {
                case MODE_DOWNLOAD_CONFIGURATION:
                    mProgressDialog.setIcon(R.drawable.ic_dialog_download);
                    break;
                case MODE_UPLOAD_CONFIGURATION:
                    mProgressDialog.setIcon(R.drawable.ic_dialog_upload);
                    break;
                case MODE_SETTING_OUT_OF_SERVICE:
                    mProgressDialog.setIcon(R.drawable.ic_dialog_outofservice);
                    break;
                case MODE_SETTING_IN_SERVICE:
                    mProgressDialog.setIcon(R.drawable.ic_dialog_in_service);
                    break;
            }

            mProgressDialog.show();
            mProgressDialog.setCancelable(true);
            // Cancelling with the back key moves the flow to ST_CANCEL half a second later.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setState(ST_CANCEL, 500);
                }
            });
        }
    }

    /**
     * Runs processState with aState after aDelay milliseconds: the task runs on mProcessTimer's
     * thread and posts to handler, so state changes and UI work happen on the UI thread; each call
     * schedules its own task, and the field keeps only the latest one.
     */
    private void setState (final int aState, long aDelay)
    {
        mProcessStateTimerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        mState = aState;
                        processState();
                    }
                });
            }
        };

        mProcessTimer.schedule(mProcessStateTimerTask, aDelay);
        }

    private void processState ()
    {
        switch (mState) {
            // The screen is kept on while the SMS exchange runs; the show-message states clear the
            // flag.
            case ST_SMS_SENDING:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateProgressDialogMessage(getResources().getString(R.string.text_msg_sms_sending));

                // Message layout: "<security password> CONFM <ip> <port> <username> <password>
                // <apn>", separated by single spaces.
                String textToSend = ((RemConfigApplication)getApplication()).getRemHD().getSecurityPassword() + " CONFM " + mSettings.getIp() + " " + mSettings.getPort() + " " + mSettings.getUsername() + " " + mSettings.getPassword() + " " + ((RemConfigApplication)getApplication()).getRemHD().getApn();
                // No sent or delivery intents are passed, so the flow does not learn whether the
                // SMS left; it moves on to waiting after three seconds regardless.
                mSmsManager.sendTextMessage(((RemConfigApplication)getApplication()).getRemHD().getPhoneNumber(), null, textToSend, null, null);

                setState(ST_SMS_WAITING, 3000);
                break;
            // The receiver is registered and the listener subscribed only now, so replies are
            // handled only between this state and ST_FINISH, which undoes both.
            case ST_SMS_WAITING:
                updateProgressDialogMessage(getResources().getString(R.string.text_msg_waiting_response));

                //Register Sms Receiver
                IntentFilter filter = new IntentFilter();
                filter.addAction(SMS_RECEIVED_ACTION);
                filter.setPriority(99999);
                registerReceiver(mSmsReceiver, filter);

                ((RemConfigApplication)getApplication()).getRemHD().addRemSmsIncomeEventListener(mRemSmsIncomeLstn);

                // 120000 ms is two minutes; startWaitResponseTimer adds two more seconds before
                // the timeout state runs.
                startWaitResponseTimer(120000);
                break;
            // A reply stops the timeout first, so a late timeout cannot interrupt showing the
            // message.
            case ST_SMS_INCOME:
                cancelWaitResponseTimer();
                updateProgressDialogMessage(getResources().getString(R.string.text_msg_response_received));
                setState(ST_SHOW_MESSAGE, 2000);
                break;
            case ST_PARAM_SET_SMS_INCOME:
                cancelWaitResponseTimer();
                updateProgressDialogMessage(getResources().getString(R.string.text_msg_response_received));
                setState(ST_SHOW_MESSAGE_PARAM_SET, 2000);
                break;
            case ST_SHOW_MESSAGE_PARAM_SET:
                updateProgressDialogMessage(getResources().getString(R.string.text_msg_configuration_successful));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setState(ST_FINISH, 200);
                break;
            // ST_FINISH is scheduled before the reply dialog opens; it dismisses only the progress
            // dialog and leaves the reply dialog for the user.
            case ST_SHOW_MESSAGE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setState(ST_FINISH, 200);
                showSmsReceivedDialog();
                break;
            // Common end of every flow: stops SMS delivery to this screen and closes the progress
            // dialog.
            case ST_FINISH:
                try {
                    unregisterReceiver(mSmsReceiver);
                } catch (java.lang.IllegalArgumentException ex) {

                }
                ((RemConfigApplication)getApplication()).getRemHD().removeRemSmsIncomeEventListener(mRemSmsIncomeLstn);
                // A cancel after the reply also ends the flow, so the dialog may be gone already.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                break;
            // Reached from the progress dialog's cancel listener.
            case ST_CANCEL:
                cancelWaitResponseTimer();
                setState(ST_FINISH, 200);
                break;
            // Shown when no reply arrived in time; finishing follows one second after the alert
            // appears.
            case ST_TIMEOUT_CONNECTION:
                cancelWaitResponseTimer();
                RemConfigAlertDialog dlg = RemConfigAlertDialog.newInstance(R.string.text_msg_notify_noresponse);
                dlg.show(getFragmentManager(), "rem_config_alert_dialog");
                setState(ST_FINISH, 1000);
                break;
        }
    }

    /**
     * Calling it with no wait running does nothing; purge drops the cancelled task from the
     * timer's queue before the timer is released.
     */
    private void cancelWaitResponseTimer ()
    {
        if (mTimeoutTimer == null) {
            return;
        }
        mTimeoutTimer.cancel();
        mTimeoutTimer.purge();
        mTimeoutTimer = null;
    }

    /**
     * Each wait gets its own Timer so cancelling it leaves mProcessTimer untouched; when aDelay
     * elapses the UI thread schedules ST_TIMEOUT_CONNECTION two seconds later, so a delay of
     * 120000 ms leads to the timeout state after about 122 seconds.
     */
    private void startWaitResponseTimer (int aDelay)
    {
        mTimeoutTimer = new Timer();

        mTimeoutTimerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        setState(ST_TIMEOUT_CONNECTION, 2000);
                    }
                });
            }
        };

        mTimeoutTimer.schedule(mTimeoutTimerTask, aDelay);
    }

    /**
     * Passing mMode lets the dialog decide which buttons to show and which activity its exit
     * button opens.
     */
    private void showSmsReceivedDialog () {
        DialogFragment dlg = ShowSmsDialog.newInstance(mSmsReceivedText, mMode);
        dlg.show(mFragmentMgr,
                "rem_config_show_sms_dialog");
    }

    /**
     * openFileOutput writes into the app's private files directory, and MODE_PRIVATE replaces any
     * file with the same name; a write error is only printed.
     */
    private void writeToFile(String data , String aFileName) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    openFileOutput(aFileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * Saves the device version and the current configuration as "<name>.CFG",
     * one "|" separated record per line.
     */
    @Override
    public void onFinishAddToFavoritesDialog (String aFileName) {

        // When a version row exists it becomes the first line of the file; without one the file
        // holds only configuration records.
        Cursor curVersion = mDb.fetchDeviceVersion(mSelectedIdStr);
        DeviceVersionMetaData version = new DeviceVersionMetaData();
        String content;

        if (curVersion != null && curVersion.getCount() > 0) {
            curVersion.moveToFirst();
            try {
                version = versionToMetaData(curVersion);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            curVersion.close();

            if (version == null) {
                return;
            }

            // Example: configuration version "2", firmware "5", boot "1", identification "X" and
            // serial "S9" give "VERSION|2|5|1|X|S9" followed by CR LF.
            content = "VERSION|" + version.getConfigurationVersion() + "|" + version.getFirmwareVersion() + "|" + version.getBootVersion() + "|" + version.getIdentification() + "|" + version.getSerialNumber() + "\r\n";
        } else {
            content = "";
        }

        Cursor curConfig = mDb.fetchADeviceConfiguration(mSelectedIdStr);
        curConfig.moveToFirst();
        while (!curConfig.isAfterLast()) {
            String line;
            try {
                DeviceConfigurationMetaData metaData = cursorToMetaData(curConfig);
                // Field order matches what stringToMetaData reads back; a row with group "A",
                // paramid "P1", description "Rate", value "5", max "10", min "0" and max length
                // "2" becomes "A|P1|Rate|5|10|0|2". The CR LF ending is removed again by readLine.
                line = metaData.getGroupid() + "|" + metaData.getParamid() + "|" + metaData.getDescription() + "|" + metaData.getValue() + "|" + metaData.getMax() + "|" + metaData.getMin() + "|" + metaData.getMaxlength() + "\r\n";
            } catch (ParseException e) {
                e.printStackTrace();
                line = "";
            }
            content = content + line;
            curConfig.moveToNext();
        }
        curConfig.close();

        // The ".CFG" suffix is always appended, so a name "base" is saved as "base.CFG".
        writeToFile(content, aFileName + ".CFG");
    }

    /**
     * Sends "PARAM SET <paramid> <value>", for example "PARAM SET P1 5", and then waits like the
     * other flows; mMode keeps its previous value, and a reply containing "PARAM SET" takes the
     * ST_PARAM_SET_SMS_INCOME path.
     */
    @Override
    public void onStartSendASingleItem (DeviceConfigurationMetaData aItem) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateProgressDialogMessage(getResources().getString(R.string.text_msg_sms_sending));

        String textToSend = "PARAM SET " + aItem.getParamid() + " " + aItem.getValue();
        mSmsManager.sendTextMessage(((RemConfigApplication)getApplication()).getRemHD().getPhoneNumber(), null, textToSend, null, null);

        setState(ST_SMS_WAITING, 3000);
    }

    /**
     * mMode was already set to out of service by the menu item that opened the command dialog.
     */
    @Override
    public void onSendPutOutOfServiceSms () {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateProgressDialogMessage(getResources().getString(R.string.text_msg_sms_sending));

        mSmsManager.sendTextMessage(((RemConfigApplication)getApplication()).getRemHD().getPhoneNumber(), null, "COM FS", null, null);

        setState(ST_SMS_WAITING, 3000);
    }

    /**
     * This flow starts from onResume, not from the menu, so the mode is set here for the progress
     * icon and the reply dialog.
     */
    @Override
    public void onSendPutInServiceSms () {
        mMode = MODE_SETTING_IN_SERVICE;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateProgressDialogMessage(getResources().getString(R.string.text_msg_sms_sending));

        mSmsManager.sendTextMessage(((RemConfigApplication)getApplication()).getRemHD().getPhoneNumber(), null, "COM IS", null, null);

        setState(ST_SMS_WAITING, 3000);
    }

    /**
     * The flow does not wait for the alert to close, since ST_FINISH is already scheduled after it
     * is shown.
     */
    @Override
    public void onCloseAlertDialog () {
    }

    /**
     * Shows a received SMS; in download or upload mode it also offers to go on to the matching
     * activity, while in the service modes it shows a different notice and hides both buttons and
     * the prompt.
     */
    public static class ShowSmsDialog extends DialogFragment
    {
        private String _sms;
        private int _mode;

        static ShowSmsDialog newInstance(
                String aSms,
                int aMode) {
            ShowSmsDialog f = new ShowSmsDialog();

            // Arguments go through the Bundle so a fragment recreated by the system still has the
            // text and mode.
            Bundle args = new Bundle();
            args.putString("message_text", aSms);
            args.putInt("mode", aMode);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _sms = getArguments().getString("message_text");
            _mode = getArguments().getInt("mode");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.layout_show_sms_dialog, container);
            getDialog().setTitle("SMS");

            final Button btnExit = (Button)v.findViewById(R.id.btnExit);
            final Button btnCancel = (Button)v.findViewById(R.id.btnCancelExit);
            final TextView txtSms = (TextView)v.findViewById(R.id.txtSmsText);
            final TextView txtAlertMessage = (TextView)v.findViewById(R.id.txtAlertMessage);
            final TextView txtContinue = (TextView)v.findViewById(R.id.txtProceedWithConnectionReq);

            if (_mode == MODE_SETTING_OUT_OF_SERVICE || _mode == MODE_SETTING_IN_SERVICE) {
                txtAlertMessage.setText(getResources().getString(R.string.text_msg_sms_device_response_message));
                txtContinue.setVisibility(View.GONE);
                btnExit.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
            }

            txtSms.setText(_sms);

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();

                    switch (_mode) {
                        case MODE_DOWNLOAD_CONFIGURATION:
                            Intent intent = new Intent(view.getContext(), DownLoadConfigurationActivity.class);
                            startActivity(intent);
                            break;
                        case MODE_UPLOAD_CONFIGURATION:
                            intent = new Intent(view.getContext(), UpLoadConfigurationActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });

            return v;
        }
    }

    /**
     * Previews the connection SMS and offers three answers: Send passes the settings back and
     * starts the SMS flow, Continue passes null to skip the SMS, and Cancel only closes.
     */
    public static class PrepareSmsDialog extends DialogFragment
    {
        private RemLinkConfig _settings;


        static PrepareSmsDialog newInstance(
                RemLinkConfig aSettings) {
            PrepareSmsDialog f = new PrepareSmsDialog();

            Bundle args = new Bundle();
            args.putParcelable("settings", aSettings);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _settings = getArguments().getParcelable("settings");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.layout_prepare_sms_dialog2, container);
            getDialog().setTitle("SMS");

            final Button btnSend = (Button)v.findViewById(R.id.btnSend);
            final Button btnContinue = (Button)v.findViewById(R.id.btnContinue);
            final Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
            final TextView txtSms = (TextView)v.findViewById(R.id.txtSmsText);

            // The preview shows asterisks where the sent message carries the device security
            // password.
            String sms = "****** CONFM " + _settings.getIp() + " " + _settings.getPort() + " " + _settings.getUsername() + " " + _settings.getPassword() + " " + _settings.getApn();

            txtSms.setText(sms);

            btnSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((EditSettingsDialogListener)getActivity()).onFinishEditSettingsDialog(_settings);
                    getDialog().dismiss();
                }

            });

            btnContinue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((EditSettingsDialogListener)getActivity()).onFinishEditSettingsDialog(null);
                    getDialog().dismiss();
                }

            });

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }

            });

            return v;
        }
    }

    /**
     * Edits one parameter value with length and range checks, offers the parameter's saved
     * favorites as suggestions, and can store the entered value as a new named favorite.
     */
    public static class ItemConfigurationDialog extends DialogFragment implements TextView.OnEditorActionListener
    {
        private DeviceConfigurationMetaData _deviceConfiguration;
        private ArrayList<FavoriteMetaData> _favoritesParams;
        private ArrayList<String> _favoritesSet;
        private FavoriteMetaData _favorite;

        private String [] _favoriteLabels = new String[0];
        /**
         * Descriptions of all favorites, used as suggestions for the name of a new favorite.
         */
        private String [] _favoriteDescriptions = new String[0];

        /**
         * Listeners told when a favorite is deleted from the suggestion dropdown; the activity
         * registers one that deletes the database row.
         */
        private List<RemoveFavoriteListener> _removeFavoriteListener = new ArrayList<RemoveFavoriteListener>();
        private RemoveFavoriteListener _lstn;

        /**
         * One map per favorite of this parameter; SpecialSimpleAdapter keeps a reference to this
         * same list as its item list.
         */
        List<HashMap<String, String>> _hmList;

        SpecialSimpleAdapter adapter;

        static ItemConfigurationDialog newInstance(
                DeviceConfigurationMetaData deviceConfiguration,
                ArrayList<FavoriteMetaData> favoritesParams,
                ArrayList<String> favoritesSet) {


            ItemConfigurationDialog f = new ItemConfigurationDialog();

            Bundle args = new Bundle();
            args.putParcelable("deviceConfiguration", deviceConfiguration);
            args.putParcelableArrayList("favoritesParams", favoritesParams);
            args.putStringArrayList("favoritesSet", favoritesSet);
            f.setArguments(args);

            return f;
        }

        public synchronized void addRemoveFavoriteListener(RemoveFavoriteListener l) {
            _removeFavoriteListener.add(l);
        }

        public synchronized void removeRemoveFavoriteListener(RemoveFavoriteListener l) {
            _removeFavoriteListener.remove(l);
        }

        /**
         * Notifies each registered listener with the map of the deleted favorite.
         */
        private synchronized void fireRemoveFavoriteEventFromDataBase(HashMap<String, String> aFavorite) {
            RemoveFavoriteEvent evt = new RemoveFavoriteEvent(this);
            evt.setFavorite(aFavorite);

            // Notify removal of favorite from database through each listeners
            for (RemoveFavoriteListener l : _removeFavoriteListener) {
                l.remove(evt);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _deviceConfiguration = getArguments().getParcelable("deviceConfiguration");
            _favoritesParams = getArguments().getParcelableArrayList("favoritesParams");
            _favoritesSet = getArguments().getStringArrayList("favoritesSet");
            // Filled and passed back only when the favorites panel is visible on OK; otherwise
            // null is passed.
            _favorite = new FavoriteMetaData();

            if (_favoritesParams != null) {
                _favoriteLabels = new String [_favoritesParams.size()];

                for (int i = 0; i < _favoritesParams.size(); i++) {
                    _favoriteLabels[i] = _favoritesParams.get(i).getDescription() + " - " + _favoritesParams.get(i).getValue();
                }
            }

            if (_favoritesSet != null) {
                _favoriteDescriptions = new String [_favoritesSet.size()];

                for (int i = 0; i < _favoritesSet.size(); i++) {
                    _favoriteDescriptions[i] = _favoritesSet.get(i);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Max length, max and min must be integer strings; a max length of zero or less adds
            // no length limit, and max and min both zero or less skip the range check.
            final int pMAXLENGTH = Integer.valueOf(_deviceConfiguration.getMaxlength());
            final int lMaxValue = Integer.valueOf(_deviceConfiguration.getMax());
            final int lMinValue = Integer.valueOf(_deviceConfiguration.getMin());

            View v = inflater.inflate(R.layout.layout_configuration_device_item_dialog, container);
            final AutoCompleteTextView lValueEdt = (AutoCompleteTextView) v.findViewById(R.id.edtItemValue);
            getDialog().setTitle(_deviceConfiguration.getDescription());
            _hmList = new ArrayList<HashMap<String, String>>();

            // Keys match the from array, so the adapter binds description, value and table id to
            // the three text views of each suggestion row.
            for (int i=0; i<_favoritesParams.size(); i++) {
                HashMap<String, String> hm = new HashMap<String, String>();

                hm.put("desc", _favoritesParams.get(i).getDescription());
                hm.put("value", _favoritesParams.get(i).getValue());
                hm.put("id", _favoritesParams.get(i).getId());

                _hmList.add(hm);
            }

            final String[] from = { "desc", "value", "id"};
            final int[] to = { R.id.txtFavDesc, R.id.txtFavValue, R.id.txtFavTableId };

            // On delete the dropdown is closed, the map is removed from _hmList and a new adapter
            // over the shorter list replaces the old one, registering this listener again; then
            // the deletion is forwarded to the activity.
            _lstn = new RemoveFavoriteListener() {
                @Override
                public void remove (RemoveFavoriteEvent e) {
                    HashMap<String, String> data = e.getFavorite();
                    lValueEdt.dismissDropDown();
                    _hmList.remove(data);
                    SpecialSimpleAdapter adapter = new SpecialSimpleAdapter (getDialog().getContext(),
                            _hmList,
                            R.layout.layout_autocomplete_favorite,
                            from,
                            to);
                    adapter.addRemoveFavoriteListener(_lstn);
                    lValueEdt.setAdapter(adapter);
                    fireRemoveFavoriteEventFromDataBase(data);
                }
            };

            // Suggestions appear only when the parameter has favorites, starting from the first
            // typed character.
            if (_hmList.size() > 0) {
                adapter = new SpecialSimpleAdapter(getDialog().getContext(),
                        _hmList,
                        R.layout.layout_autocomplete_favorite,
                        from,
                        to);
                adapter.addRemoveFavoriteListener(_lstn);
                lValueEdt.setThreshold(1);
                lValueEdt.setAdapter(adapter);
            }

            lValueEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    lValueEdt.dismissDropDown();
                }
            });

            // The hidden table-id text of the clicked row identifies the favorite, whose stored
            // value then replaces the field text.
            lValueEdt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View v, int selected, long arg3) {
                    TextView idTxt = (TextView) v.findViewById(R.id.txtFavTableId);
                    FavoriteMetaData selectedFavorite = null;
                    for (FavoriteMetaData f : _favoritesParams) {
                        selectedFavorite = f;
                        if (f.getId().equals(idTxt.getText().toString())) {
                            break;
                        }
                    }

                    lValueEdt.setText(selectedFavorite.getValue());
                }
            });

            final LinearLayout llFavorites = (LinearLayout) v.findViewById(R.id.llFavorites);
            final AutoCompleteTextView lFavEdt = (AutoCompleteTextView) v.findViewById(R.id.txtFavoriteDesc);

            // The name field suggests existing favorite descriptions, starting from the first
            // typed character.
            if (_favoriteDescriptions.length > 0) {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getDialog().getContext(),
                        android.R.layout.simple_dropdown_item_1line, _favoriteDescriptions);

                lFavEdt.setThreshold(1);
                lFavEdt.setAdapter(dataAdapter);
            }

            lValueEdt.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Clears the error set by the OK checks as soon as the field holds text
                        // again.
                        if (s != null && s.length() > 0) {
                            if (lValueEdt.getError() != null) {
                                lValueEdt.setError(null);
                            }
                        }
                    }
            });

            // LengthFilter stops typing beyond the parameter's max length.
            if (pMAXLENGTH>0) {
                lValueEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(pMAXLENGTH) });
            }

            lValueEdt.setText(_deviceConfiguration.getValue());
            lValueEdt.requestFocus();
            // Asks for the soft keyboard to be shown with the dialog.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // onEditorAction returns false, so editor actions keep their default handling.
            lValueEdt.setOnEditorActionListener(this);

            final Button btnOk = (Button)v.findViewById(R.id.btnOk);

            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Example: with min 0 and max 100, "abc" shows the numeric-field error and
                    // "150" shows the interval message with XXX replaced by 0 and YYY by 100; in
                    // both cases the dialog stays open.
                    if (lMaxValue > 0 || lMinValue > 0) {
                        Integer val = 0;
                        try
                        {
                            val = Integer.valueOf(lValueEdt.getText().toString());
                        } catch (NumberFormatException exception)
                        {
                            lValueEdt.setFocusableInTouchMode(true);
                            lValueEdt.requestFocus();
                            String message = getResources().getString(R.string.text_msg_numeric_field);
                            lValueEdt.setError(message);
                            return;
                        }

                        if (val < lMinValue || val > lMaxValue)
                        {
                            lValueEdt.setFocusableInTouchMode(true);
                            lValueEdt.requestFocus();
                            String msg = getResources().getString(R.string.text_msg_out_of_interval);
                            msg = msg.replace("XXX", String.valueOf(lMinValue));
                            msg = msg.replace("YYY", String.valueOf(lMaxValue));
                            lValueEdt.setError(msg);
                            return;
                        }
                    }
                    // Saving a favorite needs a name, so an empty name field blocks OK while the
                    // panel is visible.
                    if (llFavorites.isShown() && lFavEdt.getText().toString().length() == 0) {
                        lFavEdt.setFocusableInTouchMode(true);
                        lFavEdt.requestFocus();
                        lFavEdt.setError(getResources().getString(R.string.text_msg_mandatory_field));
                        return;
                    }

                    // The flag holds whether the value is unchanged, ignoring case; it is negated
                    // when passed, so the activity receives true only for a real change.
                    boolean bValueUnchanged = _deviceConfiguration.getValue().equalsIgnoreCase(lValueEdt.getText().toString());
                    _deviceConfiguration.setValue(lValueEdt.getText().toString());
                    if (llFavorites.isShown()) {
                        _favorite.setDescription(lFavEdt.getText().toString());
                        _favorite.setParamid(_deviceConfiguration.getParamid());
                        _favorite.setValue(lValueEdt.getText().toString());
                    } else {
                        _favorite = null;
                    }
                    ((EditValueDialogListener)getActivity()).onFinishEditDialog(_deviceConfiguration, !bValueUnchanged, _favorite);

                    // The dialog's listener is detached from the adapter before dismissing, on OK
                    // as on Cancel.
                    if (lValueEdt.getAdapter() != null) {
                        ((SpecialSimpleAdapter)lValueEdt.getAdapter()).removeRemoveFavoriteListener(_lstn);
                    }
                    getDialog().dismiss();
                }

            });

            final Button btnCancel = (Button)v.findViewById(R.id.btnCancel);

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (lValueEdt.getAdapter() != null) {
                        ((SpecialSimpleAdapter)lValueEdt.getAdapter()).removeRemoveFavoriteListener(_lstn);
                    }
                    getDialog().dismiss();
                }

            });

            // Toggles the favorite name panel and swaps the icon between add and cancel; OK looks
            // at whether the panel is shown to decide whether a favorite is saved.
            final ImageButton btnAddToFav = (ImageButton)v.findViewById(R.id.btnAddToFav);
            btnAddToFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (llFavorites.isShown()) {
                        llFavorites.setVisibility(View.GONE);
                        btnAddToFav.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_add_to_favorites));
                    } else {
                        llFavorites.setVisibility(View.VISIBLE);
                        btnAddToFav.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel));
                    }
                }
            });

            return v;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            return false;
        }
    }

    /**
     * Asks for a file name and passes the text as typed to the activity, which appends ".CFG" and
     * writes the current configuration.
     */
    public static class FileNameDialog extends DialogFragment
    {
        static FileNameDialog newInstance() {
            return new FileNameDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.layout_save_favorite, container);
            getDialog().setTitle("SALVA CON NOME");

            final EditText lEdtFileName = (EditText) v.findViewById(R.id.edtFileName);

            final Button btnOk = (Button)v.findViewById(R.id.btnOk);

            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    ((AddToFavoritesDialogListener)getActivity()).onFinishAddToFavoritesDialog(lEdtFileName.getText().toString());
                    getDialog().dismiss();
                }

            });

            final Button btnCancel = (Button)v.findViewById(R.id.btnCancel);

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }

            });

            return v;
        }

    }

    /**
     * Reuses the SMS dialog layout to confirm sending one parameter: the SMS text is hidden, the
     * exit button becomes send and calls onStartSendASingleItem with the item.
     */
    public static class SendASingleItem extends DialogFragment {
        private DeviceConfigurationMetaData _item;

        static  SendASingleItem newInstance(DeviceConfigurationMetaData aItem) {

            SendASingleItem f = new SendASingleItem();
            Bundle args = new Bundle();
            args.putParcelable("item", aItem);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _item = getArguments().getParcelable("item");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.layout_show_sms_dialog, container);
            getDialog().setTitle("CONFIGURA VIA SMS");

            final TextView txtMsg = (TextView)v.findViewById(R.id.txtAlertMessage);
            txtMsg.setText(Html.fromHtml("INVIARE IL VALORE DI <font color=\"red\">" + _item.getDescription() + "</font>"));

            final TextView txtSms = (TextView)v.findViewById(R.id.txtSmsText);
            txtSms.setVisibility(View.GONE);

            final Button btnSend = (Button)v.findViewById(R.id.btnExit);
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((SendASingleItemListener)getActivity()).onStartSendASingleItem(_item);
                    getDialog().dismiss();
                }
            });

            final Button btnCancel = (Button)v.findViewById(R.id.btnCancelExit);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });

            return v;

        }
    }

    /**
     * Returns the favorite row layout, reusing convertView when given, without filling its fields.
     */
    public static class SpecialAdapter extends ArrayAdapter<FavoriteMetaData> {

        private Context context;

        public SpecialAdapter(Context context, int resource, int textViewResourceId,
                              List<FavoriteMetaData> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.layout_autocomplete_favorite, null);

            }
            return view;

        }
    }

    /**
     * SimpleAdapter whose visible rows are _suggestions, a filtered subset of _items; getCount,
     * getItem and getView all read _suggestions, so only rows that passed the last filter are
     * shown.
     */
    public static class SpecialSimpleAdapter extends SimpleAdapter implements Filterable {
        /**
         * Rows alternate between these two background colors by position.
         */
        private int[] colors = new int[]{0x30FF0000, 0x300000FF};
        private HashMap<String, String> favorite;

        /**
         * The list passed to the constructor, kept by reference, so removals made by the dialog on
         * its own list are seen here.
         */
        List<HashMap<String, String>> _items;
        List<HashMap<String, String>> _suggestions = new ArrayList<HashMap<String, String>>();
        List<HashMap<String, String>> _resultFilter = new ArrayList<>();

        private List<RemoveFavoriteListener> _removeFavoriteListener = new ArrayList<RemoveFavoriteListener>();

        public SpecialSimpleAdapter(Context context, List<HashMap<String, String>> items, int resource,
                                    String[] from, int[] to) {
            super(context, items, resource, from, to);

            _items = items;
        }

        private synchronized void fireRemoveFavoriteEvent(HashMap<String, String> aFavorite) {
            RemoveFavoriteEvent evt = new RemoveFavoriteEvent(this);
            evt.setFavorite(aFavorite);

            // Notify removal of favorite through each listeners
            for (RemoveFavoriteListener l : _removeFavoriteListener) {
                l.remove(evt);
            }
        }

        public synchronized void addRemoveFavoriteListener(RemoveFavoriteListener l) {
            _removeFavoriteListener.add(l);
        }

        public synchronized void removeRemoveFavoriteListener(RemoveFavoriteListener l) {
            _removeFavoriteListener.remove(l);
        }

        /**
         * Counts suggestions, not all items, so the dropdown shows only filtered rows.
         */
        @Override
        public int getCount() {
            return _suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            if( position < this._suggestions.size() )
                return this._suggestions.get(position);

            return null;
        }
        @Override
        public Filter getFilter()
        {
            // Matching is a case-insensitive prefix test on value or description, and the exact
            // constraint "***" takes every item. Example: for items ("Night", "20") and ("Day",
            // "8"), the constraint "n" keeps the first through its description and "8" keeps the
            // second through its value.
            return new Filter()
            {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // The rows are swapped on the UI thread; the adapter is refreshed only when the
                    // filter found at least one match.
                    if (results != null && results.values != null)
                    {
                        _suggestions = (List<HashMap<String, String>>) results.values;
                    }
                    if (results != null && results.count > 0)
                    {
                        notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint leaves _suggestions as the previous filter left them; the
                    // matches are collected in a new list, as this runs on a worker thread.
                    if (constraint != null)
                    {
                        List<HashMap<String, String>> suggestions = new ArrayList<HashMap<String, String>>();

                        if (constraint.equals("***")) {
                            for (HashMap<String, String> item : _items)
                            {
                                suggestions.add(item);
                            }
                        } else {
                            for (HashMap<String, String> item : _items)
                            {
                                if (item.get("value").toLowerCase().startsWith(constraint.toString().toLowerCase()) ||
                                        item.get("desc").toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                    suggestions.add(item);
                                }
                            }
                        }

                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                    }
                    return filterResults;
                }
            };
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // super binds the base item at this position, so the three text views are then
            // overwritten with the filtered suggestion at the same position.
            View view = super.getView(position,convertView,parent);

            // Example: position 3 gives 3 % 2 = 1, the second color; position 4 gives the first.
            int colorPos = position % colors.length;
            view.setBackgroundColor(colors[colorPos]);

            TextView txtDesc = (TextView) view.findViewById(R.id.txtFavDesc);
            txtDesc.setText(_suggestions.get(position).get("desc"));

            TextView txtValue = (TextView) view.findViewById(R.id.txtFavValue);
            txtValue.setText(_suggestions.get(position).get("value"));

            TextView txtFavTableId = (TextView) view.findViewById(R.id.txtFavTableId);
            txtFavTableId.setText(_suggestions.get(position).get("id"));

            ImageView i = (ImageView) view.findViewById(R.id.imgDeleteFav);
            i.setBackgroundColor(colors[colorPos]);
            // The delete icon fires the removal event with the suggestion's map, which the
            // dialog's listener removes from the list and forwards to the database delete.
            i.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    favorite = _suggestions.get(position);

                    fireRemoveFavoriteEvent(favorite);
                }
            });

            return view;
        }
    }
}
