/*
 * Shows the policy page in a WebView with JavaScript turned off, above a progress bar. A
 * WebChromeClient hides the bar once load progress passes 98. A BugSense session is started when
 * the activity is created, and the layout's back control routes through onBackPressed.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import org.fenrovik.partner.tracker.R;

public class PolicyActivity extends Activity {
	
	private TextView topText;
	
	ProgressBar loading;
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
	    setContentView(R.layout.policy);
	    setTitle("Policy");
	    
	    topText = (TextView) findViewById(R.id.top_text);
	    
	    Spanned text = Html.fromHtml("<i> Policy </i>");
	    topText.setText(text);
	    loading=(ProgressBar)findViewById(R.id.progressBar);
	    WebView webView = (WebView)findViewById(R.id.webView);
	    WebSettings settings= webView.getSettings();
	    // Scripts on the loaded page will not run.
	    settings.setJavaScriptEnabled(false);
	    WebChromeClient chromeClient = new WebChromeClient(){
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress){
	    		// Progress 99 or 100 hides the bar. Nothing here shows it again, so later loads
	    		// run without it.
	    		if(newProgress > 98) loading.setVisibility(View.GONE);
	    	}
	    };
	    webView.setWebChromeClient(chromeClient);
	    webView.loadUrl("http://sample-site.example/index.php?section=about&mobile=1");
	  }

	  /**
	   * Layout click handler; it goes through onBackPressed so the standard back behaviour
	   * applies.
	   */
	  public void backClick(View view) {
			onBackPressed();
		}
}
