/*
 * Shows one help page: the title and an HTML URL arrive as the "title" and "html" intent extras,
 * and the page is loaded into a WebView below the title.
 */
package mc.demo.apps.remconfig;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpDetailActivity extends Activity
{
	
	private String mHtmlFile;
	private TextView mTitle; 
	
	private WebView mWebView;
	
	private ActionBar mActionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_help_detail);
		
		mActionBar = getActionBar();
		mActionBar.setTitle(R.string.app_name);
		mActionBar.setSubtitle(R.string.title_activity_help);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		mTitle = (TextView) findViewById(R.id.txtHelpDetailTitle);
		
		// The extras are read in onResume, so the page is reloaded each time the activity returns
		// to the foreground.
		mHtmlFile = getIntent().getStringExtra("html");
		
		mTitle.setText(getIntent().getStringExtra("title"));

		mWebView = (WebView)findViewById(R.id.wvDesc);
		mWebView.loadUrl(mHtmlFile);
	}
}
