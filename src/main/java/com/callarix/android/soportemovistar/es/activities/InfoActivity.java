/*
 * Loads the URL given in the EXTRA_URL extra into a WebView with JavaScript enabled, runs a script
 * read from the app's assets on each page that finishes without an error, and exposes a
 * checkNetwork bridge to page scripts. Each link the page follows passes through
 * MimovistarWebViewClient, which keeps URLs matching the configured inside schema or local URL in
 * the view and hands every other URL to an ACTION_VIEW intent. A load error hides the web view
 * behind an error image and shows a non-cancelable dialog whose button finishes the activity;
 * checkNetwork shows the same dialog when the device is offline. The back key walks the WebView
 * history before leaving the screen.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.backelite.bkdroid.util.BkLog;
import com.callarix.android.soportemovistar.es.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class InfoActivity extends Activity {
	
	/**
	 * onCreate reads the address of the page to open from this key in the launching intent's
	 * extras.
	 */
	public static final String EXTRA_URL = "extraURL";
	private static final String TAG="InfoActivity";

	protected WebView mWebViewInfo;
	private ImageView mErrorImageView;
	private ProgressBar mProgress;
	/**
	 * Body of the assets script injected.js, wrapped in an anonymous function and run by
	 * onPageFinished; it is the empty string if the asset could not be read.
	 */
	private String mJavascriptInjected;

	// Lets scripts ask the activity to check the network
	public class JSInterface {
		/**
		 * Held weakly so the bridge, which the WebView keeps, does not keep the activity
		 * reachable; once the activity is collected, calls from the page do nothing.
		 */
		protected WeakReference<InfoActivity> mWeakRef;

		public JSInterface(InfoActivity activity) {
			mWeakRef = new WeakReference<InfoActivity>(activity);
		}

		/**
		 * Without this annotation, page JavaScript cannot call the method on newer platform
		 * targets.
		 */
		@JavascriptInterface
		public void checkNetwork() {
			InfoActivity activity = mWeakRef.get();
			if (activity != null) {
				activity.checkNetwork();
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_info);
        // Read before the web view is configured, because the first onPageFinished uses it.
        mJavascriptInjected = readFileAsString("injected.js");
        mWebViewInfo = (WebView) findViewById(R.id.info_webview);
        mErrorImageView = (ImageView)findViewById(R.id.errorInfoImageView);
        mProgress = (ProgressBar) findViewById(R.id.theLoader);
        final MimovistarWebViewClient webviewClient = new MimovistarWebViewClient(this); 
        String url = getIntent().getExtras().getString(EXTRA_URL);
        configureWebview(mWebViewInfo,webviewClient,url);
    }
	/**
	 * The bridge is registered under the name JSInterface, so page scripts call
	 * JSInterface.checkNetwork().
	 */
	private void configureWebview(WebView myWebview,MimovistarWebViewClient webviewClient, String url){
		myWebview.getSettings().setJavaScriptEnabled(true);
		myWebview.addJavascriptInterface(new JSInterface(this), "JSInterface");
		myWebview.loadUrl(url);
    	myWebview.setWebViewClient(webviewClient);
    	myWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	/**
	 * Returns the whole content of an asset as a string, or the empty string after printing the
	 * stack trace when the asset cannot be opened or read.
	 */
	public String readFileAsString(String filePath) {
	    String fileContents = "";
	    try {
	        InputStream stream = getAssets().open(filePath);

	        // The buffer is sized by available() and filled by a single read(); the bytes are
	        // decoded with the platform default charset.
	        int size = stream.available();
	        byte[] buffer = new byte[size];
	        stream.read(buffer);
	        stream.close();
	        fileContents = new String(buffer);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return fileContents;
	}
	
	private boolean isUrlInsideSchema(String url){
		// Check if url scheme belongs to us : we return true if we load it into the webview
    	// otherwise return false to start the intent in a browser
		boolean isUrlInsideSchema=false;
		// A substring test: in production, any URL containing urlInsideSchema or localUrl anywhere
		// stays in the web view; a null or empty URL always yields false.
		if (url != null && !url.equals("")) {
			boolean prodRel = getResources().getBoolean(R.bool.productionRelease); 
    	    if ((url.contains(prodRel ? getString(R.string.urlInsideSchema) : getString(R.string.urlInsideSchemaPRE))) ||
    	        (url.contains(getString(R.string.localUrl))))
    	    {
    	     isUrlInsideSchema=true;
    	    }
        }
		BkLog.d("", "url="+url+" isUrlInsideSchema="+(isUrlInsideSchema));
		return isUrlInsideSchema;
	}
	// Custom WebViewClient class
	public class MimovistarWebViewClient extends WebViewClient {
		protected WeakReference<InfoActivity> mWeakRef;
		public MimovistarWebViewClient(InfoActivity activity) {
			mWeakRef = new WeakReference<InfoActivity>(activity);
		}
		/**
		 * Swaps the web view for the error image, then asks for the dialog with exit set to true,
		 * so pressing its button finishes the activity.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			InfoActivity activity = mWeakRef.get();
			if (activity != null) {
				String title = activity.getString(R.string.error_dialog_title);
				String buttonText = activity.getString(R.string.error_dialog_button_text);
				String message = activity.getString(R.string.error_dialog_message);
				// Setting the image visible here is what makes the following onPageFinished skip
				// the script injection.
				activity.mErrorImageView.setVisibility(View.VISIBLE);
				InfoActivity.this.mWebViewInfo.setVisibility(View.GONE);
				activity.displayError(title, message, buttonText, true);
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A failed load also finishes: its error image stays and gets no script.
			if (mErrorImageView.getVisibility() != View.VISIBLE) {
				// inject js into the webview
				view.loadUrl("javascript:(function () { "
						+ mJavascriptInjected + "})()");
				mErrorImageView.setVisibility(View.GONE);
			}
			// The loader is hidden whether the page loaded or failed.
			mProgress.setVisibility(View.GONE);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// replaceAll rewrites every occurrence, so for example movistartel:123 becomes
			// tel:123; unless it matches the inside schema, it goes to ACTION_VIEW and the dialer.
			// Returning false lets the WebView load the URL; returning true stops it.
			InfoActivity activity = mWeakRef.get();
			// Replace all movistartel with tel if it exists in URL string
			String updatedUrl=url.replaceAll("movistartel", "tel");
			if (activity != null) {
    	        if (activity.isUrlInsideSchema(updatedUrl)) {
    	          return false;
    	        } else {
    	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updatedUrl));
    	            try {
    	                activity.startActivity(intent);
    	            } catch (ActivityNotFoundException e) {
    	                // No installed app takes this link: the page stays as it is.
    	            }
    	          return true;
    	        }
    	    }
			// With the activity already collected, nothing is loaded and nothing is started.
			return true;
		}
		/**
		 * Delegates to the activity's getHost and turns the NullPointerException raised when the
		 * activity is gone into a null result.
		 */
		private String getHost(int resId) {
			String host = null;
			try {
				host = mWeakRef.get().getHost(resId);
			} catch (NullPointerException n) {
				host = null;
			}
			return host;
		}
	}
	
	/**
	 * Back steps through the pages visited in the web view; only with no history left does the
	 * activity's own handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebViewInfo.canGoBack()) {
	        mWebViewInfo.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Posts to the UI thread because checkNetwork can arrive from the JavaScript bridge, whose
	 * calls do not run on the main thread.
	 */
	protected void displayError(final String title, final String message,
			final String button,final boolean exit) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayErrorOnMainThread(title, message, button, exit);
			}
		});
	}

	/**
	 * The dialog cannot be cancelled, so only its button closes it; with exit set to true, the
	 * activity finishes as well.
	 */
	protected void displayErrorOnMainThread(String title, String message,
			String button, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(InfoActivity.this);
		dlg.setMessage(message).setTitle(title).setCancelable(false);
		dlg.setPositiveButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (exit) {
					InfoActivity.this.finish();
				}
			}
		});
		dlg.create().show();
	}
	/**
	 * Does nothing while a network is connected or connecting; otherwise it shows the error dialog
	 * that finishes the activity.
	 */
	protected void checkNetwork() {
		if (!isOnline()) {
			String title = getString(R.string.error_dialog_title);
			String buttonText = getString(R.string.error_dialog_button_text);
			String message = getString(R.string.error_dialog_message);
			displayError(title, message, buttonText, true);
		}
	}

	/**
	 * True only when an active network exists and reports connected or connecting;
	 * getActiveNetworkInfo returns null when there is none.
	 */
	protected boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null && cm
				.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	public  String getHost(int resId) {
		String host = null;
		try {
			host = Uri.parse(getString(resId)).getHost();
		} catch (NullPointerException n) {
			host = null;
		}
		return host;
	}

}
