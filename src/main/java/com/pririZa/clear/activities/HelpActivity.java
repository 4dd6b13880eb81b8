/*
 * Shows the FAQ page in a WebView. Its client loads every followed link back into the same view,
 * so browsing stays inside the activity.
 */
package com.pririZa.clear.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririZa.clear.AbstractClasses.uActivity;

public class HelpActivity extends uActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		WebView wv_faq = (WebView)findViewById(R.id.wv_faq);
		wv_faq.setWebViewClient(new CustomWebViewClient());
		wv_faq.loadUrl("http://app.example/faq-2/");
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			view.loadUrl(url);
			return true;
		}
	}
}
