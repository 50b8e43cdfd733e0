/*
 * Shows the bundled application.html page in a WebView on a screen without a title bar.
 */
package com.lorrezo.theftalarm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.lorrezo.theftalarm.R;

public class WebViewActivity extends Activity {
	private WebView webview=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_view);
		webview=(WebView)this.findViewById(R.id.webview_upgrade);
		webview.loadUrl("file:///android_asset/application.html");
	}
	
}
