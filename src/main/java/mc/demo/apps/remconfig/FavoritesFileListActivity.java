/*
 * Lists every file in the app's private files directory, showing each file's name and a version
 * taken from its first line, and lets the user either pick a file or preview it. Rows are built by
 * the inner adapter, which reads each file through getFileContent. Tapping the name area returns
 * the file name to the calling activity as the "filename" extra with RESULT_OK and closes this
 * screen. Tapping the view area opens FileContentDialog with the file's lines. The adapter is
 * rebuilt in onResume, so files added while the activity was paused appear when it returns.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FavoritesFileListActivity extends ListActivity 
{
	private ActionBar mActionBar;
	/**
	 * Overwritten on every getView call, so these refer only to the row inflated last.
	 */
	private LinearLayout lLayoutFileName, lLayoutFileView;
	private ConfFileArrayAdapter fileAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mActionBar = getActionBar();
		mActionBar.setTitle("CONFIGURAZIONE");
		mActionBar.setSubtitle("Carica da file");
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// fileList() names the files in the same directory that getFileContent opens through
		// getFilesDir, so each listed name resolves to a readable file there.
		fileAdapter = new ConfFileArrayAdapter(getApplicationContext(),
				R.layout.layout_favorites_file_list,
				getApplicationContext().fileList());
		
		setListAdapter(fileAdapter);
	}
	
	/**
	 * Returns the file's lines without line terminators and never returns null. On an IOException,
	 * such as a missing file, the error is swallowed and the lines read so far are returned, so an
	 * unreadable file yields an empty list.
	 */
	private ArrayList<String> getFileContent(String filename)
	{
		ArrayList<String> confFileContent = new ArrayList<String>();
		try 
		{
			File f = new File(getApplicationContext().getFilesDir(), filename);
			FileInputStream is;		
			is = new FileInputStream(f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			
			try 				
			{
				String line = reader.readLine();
				while(line!=null){
					confFileContent.add(line);
					line = reader.readLine();
				}
			} finally {
				// Closing in finally releases the stream even when readLine throws; that exception
				// then reaches the outer catch.
				reader.close();
			}

		} catch (IOException e) {
			// Nothing to do
		}
		
		return confFileContent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Disabilito i menu dell'activity
		return true;
	}
	
	/**
	 * Declared as an inner, non-static class so it can call getFileContent, setResult, finish and
	 * getFragmentManager on the enclosing activity.
	 */
	class ConfFileArrayAdapter extends ArrayAdapter<String>
	{
		private final Context context;
		private final String[] data;
		private int layoutResourceId;

		public ConfFileArrayAdapter(Context context, int layoutResourceId, String[] data) 
		{
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A fresh row is inflated on each call and convertView is not reused, so every row
			// shown re-reads its file.
			View rowView = inflater.inflate(layoutResourceId,
					parent, false);
			
			// Setto i campi nell'oggetto
			TextView txtFileName = (TextView) rowView.findViewById(R.id.txtFileName);
			TextView txtFileNameBis = (TextView) rowView.findViewById(R.id.txtFileNameBis);
			TextView txtVersion = (TextView) rowView.findViewById(R.id.txtVersionConfiguration);
			
			ArrayList<String> fileContent;
			// position indexes the same array that was passed to the superclass, so it always
			// matches the row being drawn.
			fileContent = getFileContent(data[position]);
			
			String versionConf = new String();
			if(fileContent.size() > 0){
				
				// The version is the second "|"-separated field of the first line. For example,
				// "CONF|1.3|x" gives "1.3". A first line of "CONF" has one field and leaves the
				// version empty, as does an empty file. split takes a regex, so the pipe is
				// escaped.
				String[] arrConf = fileContent.get(0).split("\\|");
				
				if(arrConf.length > 1)
					versionConf = arrConf[1];
			}
			
			txtFileName.setText(data[position]);
			// The name is stored twice because each click listener searches only inside the layout
			// it is attached to, so each layout needs its own copy.
			txtFileNameBis.setText(data[position]);
			txtVersion.setText(versionConf);
			
			// Prendo il riferimento del linearLayout
			lLayoutFileName = (LinearLayout)rowView.findViewById(R.id.lLayoutFileName);
			lLayoutFileView = (LinearLayout)rowView.findViewById(R.id.lLayoutViewFile);
			
			// Assegno l'action al link
			lLayoutFileName.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					TextView txtFileName = (TextView) v.findViewById(R.id.txtFileName);
					
					Intent intent = new Intent();
					intent.putExtra("filename", txtFileName.getText().toString());
					// A caller that started this activity for a result receives the chosen name in
					// onActivityResult.
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			lLayoutFileView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					TextView txtFileName = (TextView) v.findViewById(R.id.txtFileNameBis);
					// The file is read again at click time, so the dialog shows its content as it
					// is now, not as it was when the row was drawn.
					FileContentDialog.newInstance(getFileContent(txtFileName.getText().toString()), txtFileName.getText().toString())
						.show(getFragmentManager(), "dialog");
					
				}
			});

			return rowView;
		}
	}
	
	/**
	 * Static, with its data kept in the arguments Bundle, so the framework can recreate it, for
	 * example after rotation.
	 */
	public static class FileContentDialog extends DialogFragment
	{
		private ArrayList<String> _fileContent;
		private String _fileName;
		
		static FileContentDialog newInstance(ArrayList<String> fileContent, String fileName)
		{
			FileContentDialog f = new FileContentDialog();
			
			Bundle args = new Bundle();
			args.putStringArrayList("fileContent", fileContent);
			args.putString("fileName", fileName);
			
			f.setArguments(args);
			
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// Values are read from the arguments rather than kept from newInstance, so they are
			// also present after the fragment is recreated.
			_fileContent = getArguments().getStringArrayList("fileContent");
			_fileName = getArguments().getString("fileName");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.layout_file_content, container);
			
			getDialog().setTitle(_fileName);
			
			TextView txtFileContent = (TextView) v.findViewById(R.id.fileContent);
			
			// The view is cleared, then each line is appended followed by "\n". For example, lines
			// "a" and "b" produce "a\nb\n".
			txtFileContent.setText("");
			
			for(CharSequence s : _fileContent)
			{
				txtFileContent.append(s);
				txtFileContent.append("\n");
			}
			return v;
		}
	}
}
