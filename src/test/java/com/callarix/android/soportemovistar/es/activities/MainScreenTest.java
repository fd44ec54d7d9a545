/*
 * Drives MiTecnicoActivity and InfoActivity on the host. Phone sets the device state, start()
 * launches a fresh main screen, and the pages' side is played by calling the WebViewClient and
 * JSInterface directly, then idling the main looper so that posted work runs before the asserts.
 * Results are read from web view URLs, view visibility, cookies, the latest dialog, preferences,
 * and the queue of started activities that Phone.nextActivity drains one intent at a time.
 */
package com.callarix.android.soportemovistar.es.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callarix.android.soportemovistar.es.Pages;
import com.callarix.android.soportemovistar.es.Phone;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.widgets.MovistarDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen: start state, tabs, network changes, page links, info screen, Back and the
 * pages' JS bridge, with the pages' part played through the WebViewClient and JSInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The activity started most recently; every helper below reads it, so each start() points them
	 * at the new screen.
	 */
	private MiTecnicoActivity mMain;

	private MiTecnicoActivity start() {
		mMain = Robolectric.setupActivity(MiTecnicoActivity.class);
		return mMain;
	}

	private WebView tab(int index) {
		// Index 0 to 3 picks one of the four tab web views; any other index throws
		// ArrayIndexOutOfBoundsException.
		int[] ids = { R.id.webview1, R.id.webview2, R.id.webview3, R.id.webview4 };
		return (WebView) mMain.findViewById(ids[index]);
	}

	private MiTecnicoActivity.JSInterface bridge() {
		// Every bridge call goes through tab 1's interface, whichever tab is current.
		return Pages.bridge(tab(0));
	}

	private String url(int resId) {
		return mMain.getString(resId);
	}

	private String remote(int resId) {
		// Plain concatenation: no slash is added between the base and the path.
		return url(R.string.baseUrlPRE) + url(resId);
	}

	private int visibility(int id) {
		return mMain.findViewById(id).getVisibility();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		// Idling afterwards runs what the click handler posted to the main thread, such as
		// dismissing or finishing.
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A bridge call made as the web view makes it: on a thread of its own, not the UI thread. */
	private static void fromPage(Runnable call) throws InterruptedException {
		Thread page = new Thread(call);
		page.start();
		// join waits for the call to end; idleMainLooper then runs whatever it posted to the main
		// thread, which the asserts depend on.
		page.join();
		ShadowLooper.idleMainLooper();
	}

	private void networkChanged() {
		// Idling delivers the broadcast to the activity's registered receiver; without it the
		// asserts would still see the old state.
		mMain.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startLoadsTabOneForTheConnectionAndSetsTheCookies() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		assertEquals(url(R.string.urlTab1_onlinePRE), tab(0).getUrl());
		assertEquals(View.VISIBLE, visibility(R.id.layout_loading));
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayoutLoadingWebView));
		assertEquals(remote(R.string.urlLoader), shadowOf((WebView) mMain.findViewById(R.id.webviewLoader)).getLastLoadedUrl());
		// All cookies for host localhost come back as one string, so each is checked with
		// contains; bearer=wifi follows the Wi-Fi connection and tab=0 the first tab.
		String cookies = CookieManager.getInstance().getCookie("localhost");
		for (String cookie : new String[] { "hybridId=android", "phone=" + Phone.NUMBER, "appVersion=1.0",
				"androidVersion=Android_" + android.os.Build.VERSION.RELEASE, "bearer=wifi", "autotest=No",
				"roaming=No", "language=cas", "tab=0", "devApp=true" }) {
			assertTrue(cookie + " in " + cookies, cookies.contains(cookie));
		}

		// Each start() creates a new activity, which picks tab 1's page from the connection now
		// set: HSDPA gives the 3G page and offline gives the local offline page.
		Phone.mobile(TelephonyManager.NETWORK_TYPE_HSDPA);
		start();
		assertEquals(url(R.string.urlTab1_online3G_PRE), tab(0).getUrl());

		Phone.offline();
		start();
		assertEquals(url(R.string.urlTab1_offline), tab(0).getUrl());
		assertEquals(View.INVISIBLE, visibility(R.id.relativeLayoutLoadingWebView));
	}

	@Test
	public void pageLoadHidesTheLoadersAndTabChangesLoadTheirRoot() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		// The resources are reported and the page is loaded, after which both loading layers are
		// hidden.
		bridge().bkResourcesLoadedOk();
		Pages.load(tab(0));
		assertEquals(View.INVISIBLE, visibility(R.id.relativeLayoutLoadingWebView));
		assertEquals(View.INVISIBLE, visibility(R.id.layout_loading));

		// Switching tabs loads that tab's remote root, shows the loading layer and rewrites the
		// tab cookie to the new index.
		mMain.getTabHost().setCurrentTab(1);
		assertEquals(remote(R.string.urlTab2), tab(1).getUrl());
		assertEquals(View.VISIBLE, visibility(R.id.layout_loading));
		assertTrue(CookieManager.getInstance().getCookie("localhost").contains("tab=1"));
		// The layer hides once the tab's page has finished and the page calls hideFakeLoader with
		// the tab index as a string.
		Pages.client(tab(1)).onPageFinished(tab(1), remote(R.string.urlTab2));
		bridge().hideFakeLoader("1");
		assertEquals(View.INVISIBLE, visibility(R.id.layout_loading));

		// The same tab tapped again while its root is shown: nothing to load.
		Pages.load(tab(1));
		mMain.getTabHost().setCurrentTab(1);
		assertEquals(View.INVISIBLE, visibility(R.id.layout_loading));

		// Offline, moving to a remote tab shows the connection error dialog instead of loading.
		Phone.offline();
		mMain.getTabHost().setCurrentTab(2);
		assertEquals(url(R.string.error_dialog_message), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void networkReceiverDisablesRemoteTabsOfflineAndEnablesThemBack() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		bridge().bkResourcesLoadedOk();
		Pages.load(tab(0));

		Phone.offline();
		// With no connection, the remote second tab is disabled, the info button is removed and
		// tab 1 switches to its offline page.
		networkChanged();
		View tab2 = mMain.getTabHost().getTabWidget().getChildTabViewAt(1);
		assertFalse(tab2.isEnabled());
		assertEquals(View.GONE, visibility(R.id.tabbar_header_info_button));
		assertEquals(url(R.string.urlTab1_offline), tab(0).getUrl());

		Phone.wifi();
		networkChanged();
		assertTrue(tab2.isEnabled());
		// The label inside the indicator is enabled again as well, not only the indicator view.
		assertTrue(((TextView) tab2.findViewById(R.id.textView)).isEnabled());
		assertEquals(View.VISIBLE, visibility(R.id.tabbar_header_info_button));
	}

	@Test
	public void pageLinksCallAskFirstStayInsideOrOpenTheBrowser() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		WebViewClient client = Pages.client(tab(0));
		// With telephony present, phone links ask before calling.
		shadowOf(mMain.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

		// movistartel: and tel: links are consumed (true) and never loaded; the number after the
		// scheme appears in the question and becomes a tel: URI.
		assertTrue(client.shouldOverrideUrlLoading(tab(0), "movistartel:900100100"));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof MovistarDialog);
		assertEquals(url(R.string.ask_call) + " 900100100?",
				((TextView) ask.findViewById(R.id.text)).getText().toString());
		// button1 is the positive button: its click starts ACTION_CALL and closes the dialog.
		ask.findViewById(R.id.button1).performClick();
		Intent call = Phone.nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:900100100"), call.getData());
		assertFalse(ask.isShowing());

		client.shouldOverrideUrlLoading(tab(0), "tel:900100100");
		// button2, the negative button, only closes the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Phone.nextActivity());

		shadowOf(mMain.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// Without telephony, the number is only shown as information, with the second button
		// hidden.
		client.shouldOverrideUrlLoading(tab(0), "tel:900100100");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(url(R.string.mas_info) + " 900100100",
				((TextView) info.findViewById(R.id.text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.button2).getVisibility());
		assertNull(Phone.nextActivity());

		// Pages under the app's own base, even with a query, and local asset pages stay in the web
		// view (false).
		assertFalse(client.shouldOverrideUrlLoading(tab(0), remote(R.string.urlTab2) + "?x=1"));
		assertFalse(client.shouldOverrideUrlLoading(tab(0), "file:///android_asset/offline.html"));
		// Any other http page goes to an external ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(tab(0), "http://example.org/page"));
		Intent browser = Phone.nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://example.org/page"), browser.getData());
		// checkActivities(true) makes startActivity throw when no app resolves the intent;
		// sinapp:abc resolves to none, yet the link is still consumed and nothing is recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(tab(0), "sinapp:abc"));
		assertNull(Phone.nextActivity());
	}

	@Test
	public void infoButtonOpensTheInfoScreenWithItsPageErrorAndHistory() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		mMain.findViewById(R.id.tabbar_header_info_button).performClick();
		Intent open = Phone.nextActivity();
		assertEquals(InfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(remote(R.string.menuLinkInformacion), open.getStringExtra(InfoActivity.EXTRA_URL));

		// The intent from the main screen is passed to setup, so InfoActivity reads the same
		// EXTRA_URL.
		ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, open).setup();
		InfoActivity info = controller.get();
		WebView page = (WebView) info.findViewById(R.id.info_webview);
		assertEquals(remote(R.string.menuLinkInformacion), page.getUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		WebViewClient client = shadowOf(page).getWebViewClient();
		// InfoActivity's client applies the same rule as the main screen's: the app's pages stay,
		// other pages go to the browser.
		assertFalse(client.shouldOverrideUrlLoading(page, remote(R.string.menuLinkAyuda)));
		assertTrue(client.shouldOverrideUrlLoading(page, "http://example.org/"));
		assertEquals(Intent.ACTION_VIEW, Phone.nextActivity().getAction());
		// A link that no installed app takes leaves the screen as it is.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(page, "sinapp:abc"));
		assertNull(Phone.nextActivity());

		// Two history entries let Back step from the help page to the information page; onKeyDown
		// returns true because it handled the key.
		shadowOf(page).pushEntryToHistory(remote(R.string.menuLinkInformacion));
		shadowOf(page).pushEntryToHistory(remote(R.string.menuLinkAyuda));
		assertTrue(info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(remote(R.string.menuLinkInformacion), page.getUrl());

		// The page asks for a network check through the bridge: offline shows the error.
		Phone.offline();
		((InfoActivity.JSInterface) shadowOf(page).getJavascriptInterface("JSInterface")).checkNetwork();
		ShadowLooper.idleMainLooper();
		assertEquals(url(R.string.error_dialog_message), message(ShadowAlertDialog.getLatestAlertDialog()));

		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error image then replaces the web view.
		client.onReceivedError(page, -2, "host lookup", remote(R.string.menuLinkAyuda));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, info.findViewById(R.id.errorInfoImageView).getVisibility());
		assertEquals(View.GONE, page.getVisibility());
		// Accepting the latest error dialog closes the info screen.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
	}

	@Test
	public void backWalksThePageHistoryOrAsksToQuit() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		// No bkResourcesLoadedOk here: Back handling does not wait for the resource preload.
		Pages.load(tab(0));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// With a history entry, Back is handed to the page as a javascript: load that calls
		// historyHandler.goBack().
		shadowOf(tab(0)).pushEntryToHistory(remote(R.string.urlTab2));
		assertTrue(mMain.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(shadowOf(tab(0)).getLastLoadedUrl().startsWith("javascript:"));
		assertTrue(shadowOf(tab(0)).getLastLoadedUrl().contains("historyHandler.goBack()"));

		// With no history left, Back asks to quit; accepting finishes the activity and stores the
		// no string under the autotest preference.
		tab(0).clearHistory();
		assertTrue(mMain.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(url(R.string.quit_message), message(quit));
		click(quit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mMain.isFinishing());
		assertEquals(url(R.string.no), PreferenceManager.getDefaultSharedPreferences(mMain)
				.getString(url(R.string.pref_autotest_executed), null));
	}

	@Test
	public void selfTestButtonChecksTheSimAndReportButtonDependsOnTheConnection() throws Exception {
		// With a SIM other than 21407, the self-test button refuses with no_sim_movistar and
		// starts nothing.
		Phone.sim("21401");
		Phone.wifi();
		start();
		// Called from a page thread, as the web view calls it; fromPage idles the main looper
		// before the assert reads the dialog.
		fromPage(() -> bridge().oneClicked());
		assertEquals(url(R.string.no_sim_movistar), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(Phone.nextActivity());

		Phone.sim("21407");
		start();
		// With SIM 21407 the same button opens SelftestActivity.
		bridge().oneClicked();
		assertEquals(SelftestActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());

		bridge().bkResourcesLoadedOk();
		Pages.load(tab(0));
		// Online, the report button shows the loading layer; offline it opens SendSmsActivity, and
		// with no SIM it shows no_sim.
		bridge().twoClicked();
		assertEquals(View.VISIBLE, visibility(R.id.layout_loading));

		Phone.offline();
		bridge().twoClicked();
		assertEquals(SendSmsActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		Phone.noSim();
		bridge().twoClicked();
		assertEquals(url(R.string.no_sim), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void shareAndGeolocationBridgeCalls() {
		Phone.sim("21407");
		Phone.wifi();
		// The controller is kept for the later pause and resume.
		ActivityController<MiTecnicoActivity> controller = Robolectric.buildActivity(MiTecnicoActivity.class).setup();
		mMain = controller.get();

		// With empty text and URL and a null subject, the share intent uses share_message, then a
		// newline, then share_url plus the package name, with share_subject as the subject.
		bridge().appNativeShareApp("", null, "");
		Intent share = Phone.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(url(R.string.share_message) + "\n" + url(R.string.share_url) + mMain.getPackageName(),
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(url(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Given values are used as they are, with text and URL joined by a newline.
		bridge().appNativeShareApp("Mira", "Asunto", "http://localhost:8088/app");
		assertEquals("Mira\nhttp://localhost:8088/app", Phone.nextActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Tab 3 is on a sub-page (#mapa) when the location settings are opened.
		shadowOf(tab(2)).pushEntryToHistory(remote(R.string.urlTab3));
		shadowOf(tab(2)).pushEntryToHistory(remote(R.string.urlTab3) + "#mapa");
		bridge().allowGeolocationClicked();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", Phone.nextActivity().getAction());
		// Returning from the settings takes tab 3 back to its root page and writes false to the
		// geolocation preference; the default of true in getBoolean shows that the value was
		// written.
		controller.pause().resume();
		assertEquals(remote(R.string.urlTab3), tab(2).getUrl());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mMain)
				.getBoolean(url(R.string.pref_jumping_to_geoloc_menu), true));

		// setReturn is only called: the check is that it returns without throwing.
		bridge().setReturn("ok");
	}

	@Test
	public void backBridgeCallsGoBackReloadTheRootOrAskToQuit() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		Pages.load(tab(0));
		// goBackII and goBack step back while there is history, then ask to quit.
		shadowOf(tab(0)).pushEntryToHistory(remote(R.string.urlTab2));
		bridge().goBackII();
		assertEquals(url(R.string.urlTab1_onlinePRE), tab(0).getUrl());
		bridge().goBackII();
		assertEquals(url(R.string.quit_message), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Declining the quit dialog keeps the screen for the rest of the checks.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		shadowOf(tab(0)).pushEntryToHistory(remote(R.string.urlTab2));
		bridge().goBack();
		assertEquals(url(R.string.urlTab1_onlinePRE), tab(0).getUrl());

		// On the first tab, home-back clears the history and reloads that tab's root; on the
		// second tab it asks to quit.
		bridge().appNativeHomeBack();
		assertTrue(shadowOf(tab(0)).wasClearHistoryCalled());
		assertEquals(url(R.string.urlTab1_onlinePRE), shadowOf(tab(0)).getLastLoadedUrl());
		mMain.getTabHost().setCurrentTab(1);
		bridge().appNativeHomeBack();
		assertEquals(url(R.string.quit_message), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void preloadErrorsOfferRetriesThenTheLastTry() {
		Phone.sim("21407");
		Phone.wifi();
		start();
		WebView loader = (WebView) mMain.findViewById(R.id.webviewLoader);
		// The retry count comes from a resource: with a value of 3, errors 1 to 3 each offer a
		// retry and the fourth shows the last-try message.
		int retries = mMain.getResources().getInteger(R.integer.urlLoaderNumberOfTimeUsedToRetryResourcesDownload);
		for (int i = 0; i < retries; i++) {
			// The first error comes through the bridge and later ones from the loader web view's
			// error callback; both lead to the same retry dialog.
			if (i == 0) {
				bridge().bkResourcesLoadedErr();
			} else {
				Pages.client(loader).onReceivedError(loader, -2, "host lookup", remote(R.string.urlLoader));
			}
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(url(R.string.resources_error_dialog_message), message(retry));
			click(retry, DialogInterface.BUTTON_POSITIVE);
			// Accepting a retry reloads the remote loader page.
			assertEquals(remote(R.string.urlLoader), shadowOf(loader).getLastLoadedUrl());
		}
		bridge().bkResourcesLoadedErr();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(url(R.string.resources_error_dialog_message_last_try), message(last));
		// Accepting the last-try dialog hides the web view loading layer.
		click(last, DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, visibility(R.id.relativeLayoutLoadingWebView));
	}
}
