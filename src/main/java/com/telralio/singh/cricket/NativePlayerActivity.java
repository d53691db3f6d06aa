/*
 * Shows a stream in a WebView, either loading the given address at once or building it through two
 * chained background fetches. The "strurl" extra either contains "FASTURL" and is loaded as is, or
 * its first part is fetched for a key that replaces "channel_key" in its second part. FindKeyValue
 * then starts FindResultUrl, which scrapes that page's scripts for a stream path and a balancer
 * host. Only FindResultUrl's completion dismisses the spinner and loads the result. Both tasks
 * write the shared channelUrl and skip their UI step once the activity is destroyed.
 */
package com.telralio.singh.cricket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NativePlayerActivity extends Activity {

	private WebView webView;
 	private String channelUrl;
	private ProgressDialog showProg;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sportslayout);

		String strurl = getIntent().getExtras().getString("strurl");
		
		// The spinner cannot be cancelled by the user, so it stays up until the direct load,
		// onDestroy or FindResultUrl's onPostExecute dismisses it.
		showProg = new ProgressDialog(NativePlayerActivity.this);
		showProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		showProg.setMessage("Loading...");
		showProg.setCancelable(false);
		showProg.show();
					
		webView = findViewById(R.id.sportslayout);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

    	if(strurl.contains("FASTURL")){
    		showProg.dismiss();
    		webView.loadUrl(strurl);
    	}else{
    	
	    	// Format: "<key url>,<page url containing channel_key>"
	    	channelUrl = strurl.split(",")[1];
			new FindKeyValue().execute(strurl.split(",")[0]);
    	}
	}
	
	/** Called when the activity is destroyed. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity while a task is still
		// running.
		showProg.dismiss();
		webView.destroy();
	}
	
	private class FindKeyValue extends AsyncTask<String, Void, Void>{
		
		@Override
		protected Void doInBackground(String... urls) {
			try{
		    	Document doc = Jsoup.connect(urls[0]).get();
		    	// The whole body markup of the key page is used as the key, with no trimming.
		    	String keyValue = doc.select("body").html();
		    	
		    	channelUrl = channelUrl.replace("channel_key", keyValue);
		    	
			}catch(Exception e){
				// On any failure channelUrl becomes the literal "myFirstParam", which is still
				// handed on to FindResultUrl.
				channelUrl = "myFirstParam";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			// Stops the chain so no second fetch starts after teardown.
			if(isDestroyed()) return;
			new FindResultUrl().execute(channelUrl);
		}
		
	}

	private class FindResultUrl extends AsyncTask<String, Void, Void>{

		/**
		 * Written in the background and read in onPostExecute; it stays null unless the setup
		 * script holds a match.
		 */
		String url;
		
		@Override
		protected Void doInBackground(String... urls) {

			try{

		    	 Elements scriptTags = Jsoup.connect(urls[0]).referrer("http://c247.tv/").get().getElementsByTag("script");
		    	Element setupTag = null, balancerTag = null; 
		    	 // Later matching scripts are skipped once both are found. Because of the else-if,
		    	 // a script containing "function setupVideo" is never taken as the balancer
		    	 // script.
		    	 for (int i = 0; i < scriptTags.size(); i++) {
		    		 Element element = scriptTags.get(i);
		    		 if(setupTag != null && balancerTag != null){
		    			 break;
		    		 }
		    		 if(element.html().contains("function setupVideo"))
		    			 setupTag = element;
		    		 else if(element.html().contains("loadbalancer"))
		    			 balancerTag = element;
		    	 }
		    	   
		    	if(setupTag != null && balancerTag != null){
				   // Matches a quoted token starting with ":8088", e.g. "\":8088/live/a.m3u8\""
				   // gives ":8088/live/a.m3u8" once the quotes are stripped.
				   Pattern p = Pattern.compile("\":8088[^\" ]+\"");
				   Matcher m = p.matcher(setupTag.toString());
				   // if an occurrence of a pattern was found in a given string...
				   if (m.find())
				   {
					   // ...then you can use group() methods.
					   url = m.group().replace("\"", "");
				   }
	
				   String balancerUrl = "";
				   p = Pattern.compile("\"http://[^\" ]+\"");
				   m = p.matcher(balancerTag.toString());
				   if (m.find())
				   {
					   balancerUrl = m.group();
				   }
				       	   
		    	   // If no quoted http address was found, balancerUrl stays empty, the next fetch
		    	   // throws, and url keeps only its port path.
		    	   balancerUrl = balancerUrl.replace("\"", "");
		    	   
		    	   String balancerPage = Jsoup.connect(balancerUrl).get().body().html();
		    	   // The balancer body is split on '=' and the second piece is kept, so "a=host1"
		    	   // yields "host1".
		    	   String balancerHost = balancerPage.split("=")[1];
		    	   
		    	   if(url != null)
		    		   url = "http://" + balancerHost + url;
		    	   
		    	}
		       	   
			}catch(Exception excep){
				// Errors are only logged, so onPostExecute still runs with whatever url holds.
				excep.printStackTrace();
			}	
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void args){
			if(isDestroyed()) return;
			showProg.dismiss();
			webView.loadUrl(url);
		}
		
	}
}
