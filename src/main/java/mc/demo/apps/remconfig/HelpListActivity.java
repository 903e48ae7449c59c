/*
 * Builds the help index from twelve parallel label and URL slots filled from string and raw
 * resources, shows the labels through HelpArrayAdapter, and opens HelpDetailActivity with the
 * tapped item's title and page URL. The action bar subtitle joins the help title with the
 * installed version name. The arrays, adapter and click listener are all rebuilt in each onResume.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import mc.demo.apps.remconfig.classes.HelpArrayAdapter;

public class HelpListActivity extends ListActivity
{
	/**
	 * Slot i of both arrays describes the same item, and list position i equals slot i, so the
	 * click handler indexes both with position. Display order follows the index, not the order of
	 * assignment in onResume. Adding an item means enlarging both arrays.
	 */
	private String mHelpItemLabels[] = new String[12];
	private String mHelpItemHtmlFiles[] = new String[12];
	
	private ActionBar mActionBar;
	private ArrayAdapter<String> mAdapter;



	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mActionBar = getActionBar();
		mActionBar.setTitle(R.string.app_name);
		// Versione presa in automatico
		PackageInfo pInfo;
		try 
		{
			// The version name comes from the package manager. If the package lookup fails, the
			// stack trace is printed and no subtitle is set.
			pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			
			mActionBar.setSubtitle(getResources().getString(R.string.title_activity_help) + " " + pInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	protected void onResume()
	{

		super.onResume();
		
		mHelpItemLabels[4] = getResources().getString(R.string.text_help_del_device);
		mHelpItemHtmlFiles[4] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_del_device) + ".html";

		mHelpItemLabels[6] = getResources().getString(R.string.text_help_download_conf);
		mHelpItemHtmlFiles[6] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_download_configuration) + ".html";

		mHelpItemLabels[0] = getResources().getString(R.string.text_help_new_device);
		mHelpItemHtmlFiles[0] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_new_device) + ".html";

		mHelpItemLabels[5] = getResources().getString(R.string.text_help_upload_conf);
		mHelpItemHtmlFiles[5] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_upload_configuration) + ".html";

		mHelpItemLabels[8] = getResources().getString(R.string.text_help_single_item_upload);
		mHelpItemHtmlFiles[8] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_upload_single_param) + ".html";

		mHelpItemLabels[2] = getResources().getString(R.string.text_help_settings_ip_remlink);
		mHelpItemHtmlFiles[2] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_settings_ip_remlink) + ".html";

		mHelpItemLabels[3] = getResources().getString(R.string.text_help_settings_usr_remlink);
		mHelpItemHtmlFiles[3] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_settings_usr_remlink) + ".html";

		mHelpItemLabels[7] = getResources().getString(R.string.text_help_setup_config_item);
		mHelpItemHtmlFiles[7] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_setup_param) + ".html";

		mHelpItemLabels[1] = getResources().getString(R.string.text_help_upd_device);
		mHelpItemHtmlFiles[1] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_upd_device) + ".html";

		mHelpItemLabels[9] = getResources().getString(R.string.text_help_add_to_favorites);
		mHelpItemHtmlFiles[9] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_add_to_favorites) + ".html";
		
		mHelpItemLabels[10] = getResources().getString(R.string.text_help_export);
		mHelpItemHtmlFiles[10] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_export) + ".html";
		
		mHelpItemLabels[11] = getResources().getString(R.string.text_help_import);
		mHelpItemHtmlFiles[11] = "file:///android_res/raw/" + getResources().getResourceEntryName(R.raw.help_import) + ".html";
		
		
		// The adapter receives the label array in index order, so a slot's label appears at the
		// list position equal to that slot.
		mAdapter = new HelpArrayAdapter(this, mHelpItemLabels);
		setListAdapter(mAdapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent intent = new Intent(getApplicationContext(), HelpDetailActivity.class);
				// The position is sent together with the title and URL, all taken from the same
				// slot.
				intent.putExtra("content_index", position);
				intent.putExtra("title", mHelpItemLabels[position]);
				intent.putExtra("html", mHelpItemHtmlFiles[position]);
				startActivity(intent);
			}
		});
	}
}
