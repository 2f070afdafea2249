/*
 * Shows one web page in a WebView under a custom action-bar header, taking the title and address
 * from intent extras. onCreate moves the layout's title bar into the action bar and keeps followed
 * links inside the WebView. onResume fills in the title and loads the address only while the
 * WebView has no page yet. onKeyUp turns the back key into a step back through the WebView history
 * while there is one.
 */
package com.mibetia.dict.wiki;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mibetia.dict.AdHandlerActivity;
import com.mibetia.dict.engrus.free.R;

public class WikiPageActivity extends AdHandlerActivity {

	private static final String TAG = WikiPageActivity.class.getName();
	private WebView webView;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wiki_detail);	
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

	    // A view can have only one parent, so the header is detached from the layout before it is
	    // handed to the action bar as its custom view.
	    View headerView = findViewById(R.wiki_detail.titleBar);
	    ((ViewGroup) headerView.getParent()).removeView(headerView);
		headerView.setBackgroundResource(0);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setCustomView(headerView);
		
	    webView = (WebView) findViewById(R.wiki_detail.webview);
	    webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every followed link inside this
				// WebView rather than passing it to another app.
				view.loadUrl(url);
		        return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// retrieve the data from intent
		TextView title = (TextView) findViewById(R.wiki_detail.title);
		title.setText(getIntent().getStringExtra("WikiPageActivity::INTENT_TITLE"));

		String urlData = getIntent().getStringExtra("WikiPageActivity::INTENT_URL");

		// Only the first resume loads the page; later ones keep where the user navigated to.
		if (webView.getUrl() == null) {
			webView.loadUrl(Uri.parse(urlData).toString());
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back walks the page history first; only when the WebView cannot go back does the key
		// reach the superclass handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
