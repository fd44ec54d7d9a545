/*
 * Test helpers that reach a WebView's client and JS bridge through its Robolectric shadow, plus
 * load(), which replays the callbacks and bridge call that a finished page load produces on a
 * phone.
 */
package com.callarix.android.soportemovistar.es;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callarix.android.soportemovistar.es.activities.MiTecnicoActivity;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the part of the pages: the host's WebView loads nothing, so the client callbacks and the
 * JS bridge calls are made as a web view and its page would make them.
 */
public final class Pages {

	private Pages() {
	}

	public static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	/**
	 * Returns null when nothing was added under that name.
	 */
	public static MiTecnicoActivity.JSInterface bridge(WebView view) {
		return (MiTecnicoActivity.JSInterface) shadowOf(view).getJavascriptInterface("JSInterface");
	}

	/**
	 * The last requested page loads, enters the history and reports itself through the bridge.
	 * Its injected script is a javascript: load, which the host records as the URL, and the host's
	 * clearHistory drops the current page too: the entry made after onPageFinished puts the page
	 * back as the current one, as a phone's web view keeps it.
	 */
	public static void load(WebView view) {
		// Read first, because onPageFinished makes a javascript: load, after which the last loaded
		// URL is no longer the page's own.
		String url = shadowOf(view).getLastLoadedUrl();
		client(view).onPageStarted(view, url, null);
		client(view).onPageFinished(view, url);
		shadowOf(view).pushEntryToHistory(url);
		bridge(view).bkPageLoadedForURL(url);
		// Runs what the callbacks and the bridge posted to the main thread, so the screen reflects
		// the load when this returns.
		ShadowLooper.idleMainLooper();
	}
}
