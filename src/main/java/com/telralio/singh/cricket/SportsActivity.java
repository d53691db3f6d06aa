/*
 * Shows web content in a WebView, choosing orientation and load mode from marker substrings inside
 * the "strurl" extra. Each marker is stripped before the string is used. The screen is kept on,
 * and a spinner stays up until a page finishes loading.
 */
package com.telralio.singh.cricket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SportsActivity extends Activity
{
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		String strurl = getIntent().getStringExtra("strurl");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Portrait only when PORTRAITSCR is present; every other value gets landscape, with
		// LANDSCAPESCR removed if present.
		if(strurl.contains("PORTRAITSCR")){
			strurl = strurl.replace("PORTRAITSCR", "");
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}
		else{
			strurl = strurl.replace("LANDSCAPESCR", ""); 
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}
			
		setContentView(R.layout.sportslayout);
		
		// Declared final so the anonymous WebViewClient can dismiss it.
		final ProgressDialog loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		loader.setCancelable(false);
		loader.show();
		
		WebView sportsView = findViewById(R.id.sportslayout);
    	sportsView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public void onPageFinished(WebView view, String url) 
	    	{
	    		try
	    		{    
			    	// onPageFinished can fire more than once, so the isShowing check makes later
			    	// calls do nothing.
			    	if (loader.isShowing()) 
			    		loader.dismiss();
	    		}
	    		catch(Exception excep)
	    		{
	    			Log.d("SportsActivity", "Error : "+excep.getMessage());
	    		}
 	        }
	    });
    	         
    	WebSettings webSettings = sportsView.getSettings();
    	webSettings.setJavaScriptEnabled(true); 

        if(strurl.contains("FULLSCRENMODE")){
        	strurl = strurl.replace("FULLSCRENMODE", "");
        	sportsView.loadUrl(strurl.replaceAll("fiv", ""));
    	}
        else
        	sportsView.loadData(strurl, "text/html; charset=utf-8", "UTF-8");
    }
}
