/*
 * Shows a downloaded chapter: a web view with file access loads index.html from the folder named
 * by the intent's "path" extra.
 */
package kr.raltevia.firstphonics;

import android.os.Bundle;
import android.webkit.WebView;

import kr.raltevia.ui.DefaultActivity;

public class ContentsActivity extends DefaultActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contents);

		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl("file://" + getIntent().getStringExtra("path") + "/index.html");
	}
}
