/*
 * Hosts four tabs inside a tab activity, each backed by a WebView. The first tab shows an online
 * or offline start page, and the other three load remote pages only while online. Start-up sets
 * cookies for two hosts, can preload shared resources through a hidden loader WebView with a
 * timeout and retries, and then loads the tabs. A per-tab step mask decides when the full-screen
 * loader is hidden; it is set by the page-finished callback and by page JavaScript calling
 * JSInterface. Connectivity broadcasts, resume and tab switches refresh the static connection
 * flags and cookies, then reload or disable tabs. Back presses go first to the page's own
 * JavaScript history, then to native navigation or a quit dialog.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.backelite.bkdroid.util.BkLog;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.utils.AppUtils;
import com.callarix.android.soportemovistar.es.utils.CsvStats;
import com.callarix.android.soportemovistar.es.utils.DialogUtils;
import com.callarix.android.soportemovistar.es.utils.ReclickableTabHost;
import com.callarix.android.soportemovistar.widgets.MovistarDialog;
import com.callarix.android.soportemovistar.widgets.MovistarDialogBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Listens to its own tab host for tab changes and for taps on the tab that is already selected,
 * and handles clicks on the header info button.
 */
public class MiTecnicoActivity extends TabActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener,
		ReclickableTabHost.OnSelfTabClickedListener {

	/**
	 * Tab indexes. TAB_UNKNOWN has no tab or WebView of its own; it is only sent as the tab cookie
	 * value while paused and fills the extra slot of the per-tab arrays.
	 */
	private static final int TAB_AVERIA = 0;
	private static final int TAB_CANAL = 1;
	private static final int TAB_REPARA = 2;
	private static final int TAB_SOCIAL = 3;
	private static final int TAB_UNKNOWN = 4;

	/**
	 * Loading steps as bits. A page starts at LOADING (0), onPageFinished ORs in 1 and the page's
	 * bkPageLoadedForURL call ORs in 2. Both steps, in either order, give 1|2 = 3, which equals
	 * LOADING_FINISHED. Only LOADING_FINISHED allows a new root load and hides the loader.
	 */
	private enum WebViewLoadingState {
		LOADING(0), PAGE_FINISHED_STEP(1), BKPAGE_LOADED_STEP(2), LOADING_FINISHED(
				3);

		private int mStep;

		int value() {
			return mStep;
		}

		WebViewLoadingState(int step) {
			mStep = step;
		}
	}

	private static final String KEY_CURRENT_TAB = "current_tab";
	private static final String KEY_CURRENT_URL = "current_url";
	private static final String TAG = "MiTecnicoActivity";

	/**
	 * Size of every per-tab array. It is one more than the number of tabs actually added, which
	 * NUM_TABS counts.
	 */
	private static int MAX_TABS = 5;

	/**
	 * Tabs that depend on the network; enableRemoteTabs greys out or enables exactly these.
	 */
	private static int[] sRemoteTabIndexes = { TAB_CANAL, TAB_REPARA, TAB_SOCIAL };

	private static int[] sTabNameResId = { R.string.tab1, R.string.tab2,
			R.string.tab3, R.string.tab4, R.string.tab5 };

	/**
	 * Tab tags in index order, filled in onCreate from sTabNameResId. getTabIndexFromName maps a
	 * TabHost tag back to its index by matching against these.
	 */
	private static String sTabName[] = new String[MAX_TABS];

	private static int[] sTabDrawableResId = { R.drawable.ico_averia_navbar,
			R.drawable.ico_canal_navbar, R.drawable.ico_repara_navbar,
			R.drawable.ico_redes_navbar };

	/**
	 * WebView ids in tab order; onCreate looks up only the first NUM_TABS of them.
	 */
	private static int[] sTabWebViewResId = { R.id.webview1, R.id.webview2,
			R.id.webview3, R.id.webview4 };

	protected ImageButton mInfoButton;

	protected Context mContext;
	protected ImageView mLoader;

	protected ImageView preLoadImage;

	/**
	 * Slot i holds the WebView of tab i. The last slot stays null because only four tabs are
	 * added.
	 */
	protected WebView mWebView[] = new WebView[MAX_TABS];

	private View mLoaderView;
	private boolean mPreviousOnline;

	/**
	 * Set when a tab's history should be wiped. clearHistoryIfRequested acts on it when any tab
	 * next finishes a page, then resets it together with mErrorWebView.
	 */
	protected boolean mClearWebView[] = new boolean[MAX_TABS];

	/**
	 * Set when a tab's load failed. hasRootUrlLoaded treats such a tab as not loaded, so selecting
	 * it triggers a reload.
	 */
	protected boolean mErrorWebView[] = new boolean[MAX_TABS];

	protected AlertDialog.Builder mDialogBuilder;
	protected AlertDialog.Builder mDialogBuilder2;

	/**
	 * True while one of the shared dialogs is open. The display methods skip showing another
	 * dialog until a button resets this flag.
	 */
	private boolean mIsDialogShow;

	private JSInterface mJSInterface;

	/**
	 * True after onCreate and false again once state is saved. onResume uses it to decide whether
	 * the WebViews need a fresh setup.
	 */
	private boolean mOnCreateExecuted;

	/**
	 * Prefix for the remote tab and menu URLs, chosen in onCreate between the production and
	 * pre-production strings.
	 */
	protected static String sBaseUrl;
	
	protected static String sAutocheckStatsUrl;

	protected static String sUrlTab1_online;
	protected static String sUrlTab1_offline;

	/**
	 * Root URL per tab index. Slot 0 copies sUrlTab1_online at creation, but the tab 0 logic reads
	 * sUrlTab1_online and sUrlTab1_offline directly, since the online URL changes with the
	 * network.
	 */
	protected String mRootUrl[] = new String[MAX_TABS];

	// Dialogs are only shown while the activity is resumed
	private boolean mCanDisplayDialog = false;

	// Check network changes
	private NetworkReceiver mReceiver = new NetworkReceiver();
	IntentFilter mIntentFilter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);

	private boolean mSmallScreen = false;

	/**
	 * Incremented by addTab, so it equals the number of tabs added (four). It bounds the WebView
	 * lookups, setTabEnabled and validTabIndex.
	 */
	private int NUM_TABS = 0;

	// allow to check if cookies have been applied
	private boolean mCookiesSet = false;

	/**
	 * Set once the preload succeeded or failed. While false, updateWebViews goes through the
	 * hidden loader instead of loading or enabling the remote tabs.
	 */
	private boolean mAllRessourcesLoaded = false;

	// Whether this is a production build
	private static boolean sProductionRelease;

	// Boolean to initialise if we prompt the pre loading dialogs
	private static boolean sShowPreLoadDialogs;

	// Webview used to preload the resources
	private WebView mWebViewLoader;
	private String mWebViewLoaderRootUrl;
	/**
	 * Remaining preload retries. It starts from an integer resource and is decremented on each
	 * retry, whether automatic or confirmed by the user.
	 */
	private int retry_download_ressources_count;

	// HTTP cookie values
	private static String sCookieHybride;
	private static String sCookieUserPhone;
	private static String sCookieAppVer;
	private static String sCookieAndroidVer;
	private static String sCookieDevApp = "";
	private static String sCookieTab;

	private static boolean sWifiConnected = false;
	private static boolean sMobileConnected = false;
	private static boolean sRoaming = false;
	private static String sMobileProtocol = "";
	private static boolean sGenerateStats = false;

	/**
	 * Set by onPageFinished of the loader WebView. The timeout runnable posted in onPageStarted
	 * checks it to decide whether the preload timed out.
	 */
	private boolean preLoadFinished = false;

	/**
	 * Per-tab WebViewLoadingState bit mask. Every slot starts at LOADING_FINISHED so that the
	 * first root load is allowed.
	 */
	private int loadingWebViewState[] = new int[MAX_TABS];

	/**
	 * Content of the injected.js asset. onPageStarted injects it into every tab page with
	 * WEBVIEW_INTERNAL_ID replaced by the tab index.
	 */
	private String mJavascriptInjected;

	private int nextTab = -1;

	MiTecnicoWebViewClient mimovistarWebViewClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mOnCreateExecuted = true;

		/********************** PRE LOAD ***************************************/

		sProductionRelease = getResources().getBoolean(
				R.bool.productionRelease);
		// Prefix webview URL
		sBaseUrl = sProductionRelease ? getString(R.string.baseUrl)
				: getString(R.string.baseUrlPRE);
				
		// Autocheck Stats URL
		sAutocheckStatsUrl = sProductionRelease ? getString(R.string.autocheckStatsUrl)
				: getString(R.string.autocheckStatsUrlPRE);

		sGenerateStats = getResources().getBoolean(
				R.bool.generateStats);

		// Preload dialogs are never shown in production; otherwise a resource flag decides.
		// Without them, displayErrorDuringResourceLoadingDialog runs its retries silently.
		sShowPreLoadDialogs = sProductionRelease ? false : getResources()
				.getBoolean(R.bool.showPreLoadDialogs);

		if (!sProductionRelease) {
			ImageView imageViewLogo = (ImageView) findViewById(R.id.logoHeader);
			imageViewLogo.setImageResource(R.drawable.img_logo_header_left_pre);
		}

		mWebViewLoader = (WebView) findViewById(R.id.webviewLoader);
		mWebViewLoaderRootUrl = sBaseUrl + getString(R.string.urlLoader);

		retry_download_ressources_count = getResources()
				.getInteger(
						R.integer.urlLoaderNumberOfTimeUsedToRetryResourcesDownload);

		/********************** END PRE LOAD ***********************************/

		getUrlOnlineTab1();

		sUrlTab1_offline = getString(R.string.urlTab1_offline);

		// getUrlOnlineTab1 runs just before this line, so slot 0 receives the start URL that
		// matches the current network.
		mRootUrl[TAB_AVERIA] = sUrlTab1_online;
		mRootUrl[TAB_CANAL] = sBaseUrl + getString(R.string.urlTab2);
		mRootUrl[TAB_REPARA] = sBaseUrl + getString(R.string.urlTab3);
		mRootUrl[TAB_SOCIAL] = sBaseUrl + getString(R.string.urlTab4);
		mRootUrl[TAB_UNKNOWN] = sBaseUrl + getString(R.string.urlTab5);

		// Fills in the tab names and marks every slot finished. sTabNameResId has five entries, so
		// the fifth slot is initialized as well.
		for (int i = 0; i < sTabNameResId.length; i++) {
			sTabName[i] = getString(sTabNameResId[i]);
			loadingWebViewState[i] = WebViewLoadingState.LOADING_FINISHED
					.value();
		}

		// Read once. If the asset cannot be read this is an empty string, and only the empty
		// wrapper function gets injected.
		mJavascriptInjected = readFileAsString("injected.js");

		// Alert dialog
		mIsDialogShow = false;
		mDialogBuilder = new AlertDialog.Builder(this);
		mDialogBuilder2 = new AlertDialog.Builder(this);

		mJSInterface = new JSInterface(this);

		retrieveUserPhoneNumber();

		// addTab leaves out the tab icons on small screens, so this flag must be set before the
		// tabs are added.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			mSmallScreen = true;
		}

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		ReclickableTabHost tabHost = (ReclickableTabHost) getTabHost();

		getTabWidget().setDividerDrawable(R.drawable.divider_spaces);

		// Each addTab call increments NUM_TABS. The tabs must therefore exist before the WebView
		// lookup loop below, which runs only up to NUM_TABS.
		addTab(R.string.tab1, R.drawable.ico_averia_navbar, R.id.webview1);
		addTab(R.string.tab2, R.drawable.ico_canal_navbar, R.id.webview2);
		addTab(R.string.tab3, R.drawable.ico_repara_navbar, R.id.webview3);
		addTab(R.string.tab4, R.drawable.ico_redes_navbar, R.id.webview4);

		int currentTab = 0;
		String currentUrl = "?";
		// A restored instance returns to the saved tab; the saved URL is only logged.
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB);
			currentUrl = savedInstanceState.getString(KEY_CURRENT_URL);
			BkLog.d("", "from saved instance: currentTab=" + currentTab
					+ " url=" + currentUrl);
		} else {
			BkLog.d("", "saved instance is null: currentTab=" + currentTab);
		}

		// The current tab is set before the listeners are attached, so restoring it does not run
		// onTabChanged.
		tabHost.setCurrentTab(currentTab);
		tabHost.setOnTabChangedListener(this);
		tabHost.setOnSelfTabClickedListener(this);

		// One client instance serves every WebView, including the loader, and tells them apart by
		// reference.
		mimovistarWebViewClient = new MiTecnicoWebViewClient(this);
		// Configure webviews
		for (int i = 0; i < NUM_TABS; i++) {
			mWebView[i] = (WebView) findViewById(sTabWebViewResId[i]);
		}

		mInfoButton = (ImageButton) findViewById(R.id.tabbar_header_info_button);
		mInfoButton.setOnClickListener(this);

		mLoaderView = findViewById(R.id.layout_loading);
		mLoaderView.setVisibility(View.VISIBLE);

		mLoader = (ImageView) findViewById(R.id.loader);

		/******************** PRE LOAD ***********************/
		preLoadImage = (ImageView) findViewById(R.id.preLoadImage);
		/******************** END PRE LOAD *******************/

		mLoader.setBackgroundResource(R.drawable.animated_loader);

		/******************** PRE LOAD ***********************/
		preLoadImage.setBackgroundResource(R.drawable.animated_loader);
		/******************** END PRE LOAD *******************/

		mPreviousOnline = isOnline();

		BkLog.d("", "-------- IS ONLINE " + mPreviousOnline + " --------");

		// Relies on the WebViews, the client, the JS interface and mPreviousOnline, all set above.
		configureAndLoadWebViews();

		// Sends tab 0 in the tab cookie at start whatever tab was restored; onResume then
		// overwrites it with the current tab.
		setTabCookie(TAB_AVERIA);
	}

	/**
	 * Picks tab 0's start URL from four strings: production or pre-production, each with a variant
	 * used only when the active network is mobile data and isSimMovistar passes. Calling it also
	 * refreshes the static connection flags through isMobileDataNetwork.
	 */
	private void getUrlOnlineTab1() {
		if (sProductionRelease) {
			if (isMobileDataNetwork() && isSimMovistar()) {
				sUrlTab1_online = getString(R.string.urlTab1_online3G);
			} else {
				sUrlTab1_online = getString(R.string.urlTab1_online);
			}
		} else {
			if (isMobileDataNetwork() && isSimMovistar()) {
				sUrlTab1_online = getString(R.string.urlTab1_online3G_PRE);
			} else {
				sUrlTab1_online = getString(R.string.urlTab1_onlinePRE);
			}
		}
	}

	/**
	 * Refreshes the static connection flags and reports whether the active network is of mobile
	 * type.
	 */
	private boolean isMobileDataNetwork() {

		updateConnectionType(MiTecnicoActivity.this,
				"isMobileDataNetwork");

		return sMobileConnected;
	}

	/**
	 * Registers the connectivity receiver, which onPause unregisters, and may rebuild the WebViews
	 * before checking the network. Dialogs are allowed from here until onPause. It also handles a
	 * return from the location settings.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		BkLog.d("", "--- MiTecnicoActivity RESUMED onCreateExecuted="
				+ mOnCreateExecuted + "---");

		// Register app to check network changes
		this.registerReceiver(mReceiver, mIntentFilter);

		updateConnectionType(this, "onResume");

		// shouldInitializeWebViews can update mPreviousOnline as a side effect, and it runs before
		// checkNetwork.
		if (shouldInitializeWebViews()) {
			configureAndLoadWebViews();
		}

		checkNetwork();

		mCanDisplayDialog = true;

		retrieveUserPhoneNumber();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean returningFromGeoLocMenu = prefs.getBoolean(
				getString(R.string.pref_jumping_to_geoloc_menu), false);

		BkLog.d("--- ON RESUME ---", "returningFromGeoLocMenu="
				+ returningFromGeoLocMenu);

		// allowGeolocationClicked sets this flag before opening the location settings. When the
		// user returns, tab TAB_REPARA goes back one page. The flag is cleared first so this
		// happens only once.
		if (returningFromGeoLocMenu) {

			// reset the flag
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean(getString(R.string.pref_jumping_to_geoloc_menu),
							false).commit();

			mWebView[TAB_REPARA].goBack();
		}

		// Restores the tab cookie that onPause replaced with TAB_UNKNOWN.
		setTabCookie();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Starts both loader animations each time the window gains focus. onCreate gave both
		// images the animated loader as background.
		if (hasFocus) {
			((AnimationDrawable) mLoader.getBackground()).start();

			/******************** PRE LOAD ***********************/

			((AnimationDrawable) preLoadImage.getBackground()).start();

			/******************** END PRE LOAD *******************/
		}
	}

	// Retrieve phone number of the user
	private void retrieveUserPhoneNumber() {

		// An empty number leaves any stored number in place. The SIM operator is refreshed on
		// every call as well.
		String phone = getMyPhoneNumber();

		if (!phone.equals("")) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			prefs.edit()
					.putString(getString(R.string.pref_phone_number), phone)
					.commit();
		}

		retrieveSimOperator();
	}

	// Retrieve SIM operator of the user
	private void retrieveSimOperator() {

		// Stored only when non-empty, so isSimMovistar reads the last known operator when the
		// current one is unavailable.
		String operator = getMySimOperator();

		if (!operator.equals("")) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			prefs.edit()
					.putString(getString(R.string.pref_sim_operator), operator)
					.commit();
		}
	}

	// Save value for autotest executed
	private void saveAutotestExecuted(boolean executed) {

		String value;

		// Stores the localized yes or no string, which configureDynamicCookies sends as the
		// autotest cookie.
		if (executed)
			value = getString(R.string.yes);
		else
			value = getString(R.string.no);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		prefs.edit()
				.putString(getString(R.string.pref_autotest_executed), value)
				.commit();

	}

	private String getMyPhoneNumber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		String number = mTelephonyMgr.getLine1Number();

		// A number starting with '+' loses its first three characters, so "+99123456" becomes
		// "123456". A null or empty number becomes an empty string.
		if (number != null && number.length() > 0) {
			if (number.charAt(0) == '+') {
				number = number.substring(3);
			}
		} else {
			number = "";
		}

		return number;

	}

	private String getMySimOperator() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		String operator = new String(mTelephonyMgr.getSimOperator());

		if (operator == null || operator.length() <= 0) {
			operator = "";
		}

		return operator;
	}

	/******************** PRE LOAD ***************/

	private void configureAndLoadWebViews() {
		// Cookies are only set while online. If the device is offline here, NetworkReceiver calls
		// this method again on the first reconnection.
		if (isOnline()) {
			configureCookies();
		}

		// The loader and the three remote tabs get geolocation; tab 0 does not.
		configureWebview(mWebViewLoader, mimovistarWebViewClient, true);

		configureWebview(mWebView[0], mimovistarWebViewClient, false);

		configureRemoteWebViews();

		updateWebViews();
	}

	private void updateWebViews() {

		// Tab 0 is reloaded first in every case, unless it is still loading.
		loadRootUrlInLocalWebView();
		BkLog.d("", "updateWebViews online ? " + isOnline() + " AllRessources "
				+ mAllRessourcesLoaded);

		// Online with resources ready, all remote tabs load now on Wi-Fi; on any other connection
		// they are only enabled and load on first selection through onTabChanged. Online without
		// resources, the loading layout covers the screen while the hidden loader fetches them.
		// Offline, only the loading layout is hidden.
		if (isOnline()) {
			if (mAllRessourcesLoaded) {
				findViewById(R.id.relativeLayoutLoadingWebView)
						.setVisibility(View.INVISIBLE);
				if (isAFastConnection()) {
					BkLog
							.d("",
									"ONLINE and FAST CONNECTION... Requesting all tabs...");
					loadRemoteWebViews();
				} else {
					BkLog
							.d("",
									"ONLINE and SLOW CONNECTION... Enabling all tabs...");
					enableRemoteTabs(true);
				}
			} else {
				BkLog.d(TAG, "we need to load all ressources");
				findViewById(R.id.relativeLayoutLoadingWebView).setVisibility(
						View.VISIBLE);
				preLoadFinished = false;
				mWebViewLoader.loadUrl(mWebViewLoaderRootUrl);
			}
		} else {
			findViewById(R.id.relativeLayoutLoadingWebView).setVisibility(
					View.INVISIBLE);
		}
	}

	private void configureRemoteWebViews() {
		// Configure webviews to allow geolocation
		configureWebview(mWebView[TAB_CANAL], mimovistarWebViewClient, true);
		configureWebview(mWebView[TAB_REPARA], mimovistarWebViewClient, true);
		configureWebview(mWebView[TAB_SOCIAL], mimovistarWebViewClient, true);
	}

	private void loadRemoteWebViews() {
		// Tabs are disabled while they load; onPageFinished enables each remote tab again once its
		// page finishes.
		enableRemoteTabs(false);
		boolean online = isOnline();

		if (online) {
			findViewById(R.id.tabbar_header_info_button).setVisibility(
					View.VISIBLE);
			mWebView[TAB_CANAL].loadUrl(mRootUrl[TAB_CANAL]);
			mWebView[TAB_REPARA].loadUrl(mRootUrl[TAB_REPARA]);
			mWebView[TAB_SOCIAL].loadUrl(mRootUrl[TAB_SOCIAL]);
		}
	}

	/************************************************/

	private void configureCookies() {

		// Sets the static cookies (platform marker, phone number, app version, OS release) on both
		// hosts returned by host() and host3G(), so requests to either host carry them.
		CookieSyncManager.createInstance(this);
		CookieManager mgr = CookieManager.getInstance();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to a default string resource when no number was ever stored.
		String userPhoneNumber = prefs.getString(
				getString(R.string.pref_phone_number),
				getString(R.string.pref_phone_number_default));

		sCookieHybride = String.format("%s=android",
				getString(R.string.cookie_hybrid_Id));
		sCookieUserPhone = String.format("%s=%s",
				getString(R.string.cookie_phone), userPhoneNumber);
		sCookieAppVer = String.format("%s=%s",
				getString(R.string.cookie_appver), AppUtils
						.getAppVersion(this));
		sCookieAndroidVer = String.format("%s=Android_%s",
				getString(R.string.cookie_androidver), android.os.Build.VERSION.RELEASE);

		String host = host();
		String host3G = host3G();

		mgr.setCookie(host3G, sCookieHybride);
		mgr.setCookie(host3G, sCookieUserPhone);
		mgr.setCookie(host3G, sCookieAppVer);
		mgr.setCookie(host3G, sCookieAndroidVer);

		mgr.setCookie(host, sCookieHybride);
		mgr.setCookie(host, sCookieUserPhone);
		mgr.setCookie(host, sCookieAppVer);
		mgr.setCookie(host, sCookieAndroidVer);

		// The dev cookie goes to the host from host() only.
		if (!sProductionRelease) {
			sCookieDevApp = getString(R.string.cookie_dev_app);
			mgr.setCookie(host, sCookieDevApp);
		}

		BkLog.d(TAG, "STATIC COOKIES: " + sCookieAppVer + " " + sCookieAndroidVer + " " + sCookieDevApp);

		configureDynamicCookies();

		// Marks cookies as set, so shouldInitializeWebViews no longer rebuilds on later
		// offline-to-online transitions.
		mCookiesSet = true;

	}

	/**
	 * Sets the cookies that change with the network or with user actions: bearer, autotest result,
	 * roaming and language, on both hosts. NetworkReceiver calls it on every connectivity change
	 * while online, which keeps them current. sRoaming comes from the last updateConnectionType
	 * call.
	 */
	private void configureDynamicCookies() {

		CookieSyncManager.createInstance(this);
		CookieManager mgr = CookieManager.getInstance();

		// Null when there is no active network.
		String cookieDataNetwork = getNetworkCookieData(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String autotestExecuted = prefs.getString(
				getString(R.string.pref_autotest_executed),
				getString(R.string.pref_autotest_executed_default));
		String cookieAutotest = String.format("%s=%s",
				getString(R.string.cookie_autotest), autotestExecuted);

		String cookieRoaming = String
				.format("%s=%s", getString(R.string.cookie_roaming),
						sRoaming ? getString(R.string.yes) : getString(R.string.no));

		BkLog.d(TAG, "DYNAMIC COOKIES: " + cookieDataNetwork + " " + cookieAutotest + " " + cookieRoaming);

		String host;
		if (sProductionRelease)
		{
			host = getHost(R.string.baseUrl);
		}
		else
		{
			host = getHost(R.string.baseUrlPRE);
		}
		
		// Cookie : language=cas
		String cookieLanguage = String.format("%s=cas", getString(R.string.cookie_language));
		String host3G;
		if (sProductionRelease)
		{
			host3G = getHost(R.string.baseUrl3G);
		}
		else
		{
			host3G = getHost(R.string.baseUrlPRE3G);
		}
		mgr.setCookie(host3G, cookieDataNetwork);
		mgr.setCookie(host3G, cookieAutotest);
		mgr.setCookie(host3G, cookieRoaming);
		mgr.setCookie(host3G, cookieLanguage);

		mgr.setCookie(host, cookieDataNetwork);
		mgr.setCookie(host, cookieAutotest);
		mgr.setCookie(host, cookieRoaming);
		mgr.setCookie(host, cookieLanguage);
	}

	/**
	 * Reloads tab 0's start page for the current connectivity, but only when its previous load has
	 * fully finished; otherwise the request is dropped with a warning. History is cleared now and
	 * flagged, so onPageFinished clears it again once the new page is in. The state becomes
	 * LOADING, so a second call during the load does nothing.
	 */
	private void loadRootUrlInLocalWebView() {

		if (loadingWebViewState[TAB_AVERIA] == WebViewLoadingState.LOADING_FINISHED
				.value()) {
			mWebView[TAB_AVERIA].clearHistory();
			mClearWebView[0] = true;

			if (isOnline()) {
				BkLog.d("loadLocalWebView",
						"Loading root (online) url in tab 0...");
				// Recomputed so that the online URL matches the current network.
				getUrlOnlineTab1();
				mWebView[TAB_AVERIA].loadUrl(sUrlTab1_online);
			} else {
				BkLog.d("loadLocalWebView",
						"Loading root (offline) url in tab 0...");
				mWebView[TAB_AVERIA].loadUrl(sUrlTab1_offline);
			}

			loadingWebViewState[TAB_AVERIA] = WebViewLoadingState.LOADING
					.value();

		} else {
			BkLog
					.w("",
							"loadRootUrlInLocalWebView requested but webView is already loading something...");
		}
	}

	/**
	 * True when tab 0 shows either start URL with all '#' characters removed, so "index.html#"
	 * compares as "index.html". A null URL, meaning nothing has loaded yet, counts as not at the
	 * root.
	 */
	private boolean isLocalWebViewInRootUrl() {

		boolean isLocalWebViewInRootUrl = false;

		String url = mWebView[TAB_AVERIA].getUrl();

		if (url != null) {
			url = url.replace("#", "");

			if ((url.equals(sUrlTab1_online))
					|| (url.equals(sUrlTab1_offline))) {
				isLocalWebViewInRootUrl = true;
			}
		}

		return isLocalWebViewInRootUrl;
	}

	/**
	 * Asks for a reload only when tab 0 is on a start page that no longer fits. That means online
	 * but showing something other than the current online variant, or offline but not showing the
	 * offline URL.
	 */
	private boolean shouldUpdateLocalWebView() {

		boolean shouldUpdateLocalWebView = false;

		boolean isLocalWebViewInRootUrl = isLocalWebViewInRootUrl();

		String url = mWebView[TAB_AVERIA].getUrl();

		/*
		 * We'll update local webview iff tab AVERIA is in root url, otherways
		 * the page that contains the webview will not be the same page...
		 */
		if (isLocalWebViewInRootUrl) {

			/*
			 * We already know we are in root url No need to reload it if we
			 * have loaded the good one
			 */
			if (isOnline()) {

				// Switching between Wi-Fi and mobile data can change sUrlTab1_online, for example
				// from the plain online URL to the mobile-data variant. The comparison below then
				// fails and a reload is requested.
				getUrlOnlineTab1();

				if (!url.equals(sUrlTab1_online)) {
					shouldUpdateLocalWebView = true;
				}

			} else {
				if (!url.equals(sUrlTab1_offline)) {
					shouldUpdateLocalWebView = true;
				}
			}
		} else {
			BkLog.d("", "Tab AVERIA has loaded url =" + url);
		}

		BkLog.d("", "shouldUpdateLocalWebView=" + shouldUpdateLocalWebView
				+ " isLocalWebViewInRootUrl=" + isLocalWebViewInRootUrl);

		return shouldUpdateLocalWebView;
	}

	/**
	 * Called by checkNetwork and NetworkReceiver to keep tab 0 in line with connectivity.
	 */
	private void updateLocalWebView() {

		if (!isOnline()) {
			// Offline: load the offline url in the local webview
			// and force the user onto tab 1
			loadRootUrlInLocalWebView();

			getTabHost().setCurrentTab(TAB_AVERIA);

			enableRemoteTabs(false);

		} else if (shouldUpdateLocalWebView()) {
			loadRootUrlInLocalWebView();
		}

	}

	/**
	 * Reads FLAG_DEBUGGABLE from the installed package. Returns false when the package info cannot
	 * be found.
	 */
	public static boolean isDebugMode(Activity context) {
		boolean debug = false;

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo != null) {

			int flags = packageInfo.applicationInfo.flags;

			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debug = true;
			} else {
				debug = false;
			}
		}

		BkLog.d("", "Debug Mode = " + debug);
		return debug;
	}

	/**
	 * The info button is shown or hidden together with the remote tabs.
	 */
	private void enableRemoteTabs(boolean enabled) {
		BkLog.d("", "enableRemoteTabs(" + enabled + ")");
		for (int tabIdx : sRemoteTabIndexes) {
			setTabEnabled(tabIdx, enabled);
		}

		findViewById(R.id.tabbar_header_info_button).setVisibility(
				enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads an asset in a single read of available() bytes and decodes it with the platform
	 * default charset. On IOException the result is an empty string.
	 */
	public String readFileAsString(String filePath) {
		String json = "";
		try {
			InputStream is = getAssets().open(filePath);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns null when the URL has no host or when parsing throws NullPointerException.
	 */
	public static String getHost(String url) {
		String host = null;
		try {
			host = Uri.parse(url).getHost();
		} catch (NullPointerException err) {
		}
		return host;
	}

	/**
	 * Builds the bearer cookie. A connected Wi-Fi network gives "wifi", any other connected type
	 * gives the lower-cased network operator name, and a network not in the CONNECTED state also
	 * gives "wifi". Returns null when there is no active network.
	 */
	private String getNetworkCookieData(Context context) {

		String data = null;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();

		if (nwInfo != null) {
			// Connected
			NetworkInfo.State network = nwInfo.getState();

			if (network.equals(NetworkInfo.State.CONNECTED)) {

				if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					data = String.format("%s=wifi",
							getString(R.string.cookie_bearer));
				} else {

					TelephonyManager manager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					String carrierName = manager.getNetworkOperatorName()
							.toLowerCase();
					data = String.format("%s=" + carrierName,
							getString(R.string.cookie_bearer));
				}
			} else {
				data = String
						.format("%s=wifi", getString(R.string.cookie_bearer));
			}

		}

		return data;
	}

	/**
	 * Undoes onResume: it stops connectivity broadcasts, blocks new dialogs and sets the tab
	 * cookie to TAB_UNKNOWN while the activity is not in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mReceiver != null)
			unregisterReceiver(mReceiver);

		mCanDisplayDialog = false;

		setTabCookie(TAB_UNKNOWN);
	}

	/**
	 * Saves the tab and URL for onCreate. It also clears mOnCreateExecuted, so a later onResume
	 * without a new onCreate can rebuild the WebViews while tab 0 is at its start page.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		BkLog.d("", "---- onSaveInstanceState called ----");

		outState.putInt(KEY_CURRENT_TAB, getCurrentTab());
		outState.putString(KEY_CURRENT_URL, getCurrentUrl());
		mOnCreateExecuted = false;
	}

	/**
	 * Rebuilds when resuming without a fresh onCreate while still in the initial state, or when
	 * coming back online before cookies were ever set. Whenever the first operand is false,
	 * transitioningFromOfflineToOnline is called, which updates mPreviousOnline even if
	 * mCookiesSet then makes the result false.
	 */
	private boolean shouldInitializeWebViews() {
		return (!mOnCreateExecuted && isTheInitialState())
				|| (transitioningFromOfflineToOnline() && !mCookiesSet);
	}

	/**
	 * The initial state means tab 0 is selected and shows one of its start URLs.
	 */
	private boolean isTheInitialState() {
		return getCurrentTab() == 0 && isLocalWebViewInRootUrl();
	}

	/**
	 * Out-of-range indexes are ignored. Disabling greys the label and disables the indicator view,
	 * which takes the tab out of selection.
	 */
	private void setTabEnabled(int idx, boolean enabled) {
		if ((idx < 0) || (idx >= NUM_TABS)) {
			return;
		}

		View v = getTabHost().getTabWidget().getChildTabViewAt(idx);

		TextView textView = (TextView) v.findViewById(R.id.textView);

		// Gray or white
		int textColor = enabled ? Color.WHITE : Color.GRAY;
		textView.setEnabled(enabled);
		textView.setTextColor(textColor);
		v.setEnabled(enabled);
	}

	/**
	 * The tab tag is the localized label, which getTabIndexFromName later matches against
	 * sTabName, so the order of calls defines the tab indexes.
	 */
	private void addTab(int ressourceTextID, int ressourceDrawableID,
			int webviewId) {
		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(ressourceTextID));

		View indicatorViewNowshowing = getLayoutInflater().inflate(
				R.layout.include_tab, null);

		TextView textView = (TextView) indicatorViewNowshowing
				.findViewById(R.id.textView);

		textView.setText(ressourceTextID);

		if (!mSmallScreen) {
			textView.setCompoundDrawablesWithIntrinsicBounds(0,
					ressourceDrawableID, 0, 0);
		}

		tabSpec.setIndicator(indicatorViewNowshowing);
		tabSpec.setContent(webviewId);
		tabHost.addTab(tabSpec);

		NUM_TABS++;
	}

	/**
	 * Enables JavaScript and exposes mJSInterface to pages as window.JSInterface. Plugins are
	 * turned on through whichever API the running version offers. With geolocation enabled, every
	 * origin's request is granted, and the final false argument keeps the grant from being
	 * remembered.
	 */
	private void configureWebview(WebView webview,
			MiTecnicoWebViewClient mimovistarWebViewClient,
			boolean enable_geolocalisation) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.setWebViewClient(mimovistarWebViewClient);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.addJavascriptInterface(mJSInterface, "JSInterface");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			webview.getSettings().setPluginsEnabled(true);
		} else {
			webview.getSettings().setPluginState(
					android.webkit.WebSettings.PluginState.ON);
		}

		if (enable_geolocalisation) {
			// Configure webviews to allow geolocation
			webview.getSettings().setGeolocationEnabled(true);
			webview.setWebChromeClient(new WebChromeClient() {
				public void onGeolocationPermissionsShowPrompt(String origin,
						GeolocationPermissions.Callback callback) {
					callback.invoke(origin, true, false);
				}
			});
		}
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Each menu item opens InfoActivity with a page under sBaseUrl, passed in the extraURL extra.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent = new Intent(this, InfoActivity.class);
		String url;
		switch (item.getItemId()) {
		case R.id.itemInformacion:
			url = sBaseUrl + getString(R.string.menuLinkInformacion);
			intent.putExtra("extraURL", url);
			startActivity(intent);
			break;
		case R.id.itemAyuda:
			url = sBaseUrl + getString(R.string.menuLinkAyuda);
			intent.putExtra("extraURL", url);
			startActivity(intent);
			break;
		case R.id.itemCondiciones:
			url = sBaseUrl + getString(R.string.menuLinkCondiciones);
			intent.putExtra("extraURL", url);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled only when the current tab's content is a WebView; other keys and other
		// content go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			View view = getTabHost().getCurrentView();
			if (view instanceof WebView) {
				WebView wv = (WebView) view;
				logWebViewHistory(wv);

				// With history, the page decides. If it defines historyHandler with a URL other
				// than '' or '#', it goes back itself; if historyHandler has no such URL,
				// appNativeHomeBack reloads tab 0 or asks to quit; without historyHandler,
				// goBackII steps back natively. Without history the quit dialog is offered.
				if (wv.canGoBack()) {
					isOnline();
					wv.loadUrl("javascript:(function(){if (window.historyHandler) {var url=historyHandler.getUrl();if ((url !='') && (url !='#')) {historyHandler.goBack(); "
									+ " } else window.JSInterface.appNativeHomeBack();} else {window.JSInterface.goBackII();}})()");
				} else {
					BkLog.d("", "QUITING APPLICATION!");
					displayQuitDialog();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the URL one entry behind the current one, or an empty string at the first entry or
	 * when there is no list. goBackII treats the empty string as nothing to go back to.
	 */
	String getPreviousUrl(WebView v) {
		WebBackForwardList webBackForwardList = v.copyBackForwardList();
		String previousUrl = "";

		if (webBackForwardList != null) {
			int currentIndex = webBackForwardList.getCurrentIndex();

			if (currentIndex > 0) {
				previousUrl = webBackForwardList.getItemAtIndex(currentIndex - 1)
						.getUrl();
			}
		}
		return previousUrl;
	}

	/**
	 * Debug dump of the whole back/forward list and its current index.
	 */
	void logWebViewHistory(WebView v) {
		WebBackForwardList webBackForwardList = v.copyBackForwardList();

		if (webBackForwardList != null) {
			int currentIndex = webBackForwardList.getCurrentIndex();
			int size = webBackForwardList.getSize();

			BkLog.d("", "------- currentIndex = " + currentIndex + " size="
					+ size + " -------");

			String url;
			for (int x = 0; x < size; x++) {
				if (webBackForwardList.getItemAtIndex(x) != null) {
					url = webBackForwardList.getItemAtIndex(x).getUrl();
					BkLog.d("", x + " url=" + url);
				}
			}
		}
	}

	/**
	 * Lets callers on other threads, such as the JavaScript bridge, show the error dialog.
	 */
	protected void displayErrorOnMainThread(final String title,
			final String msg, final String button) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				displayError(title, msg, button);
			}
		});
	}

	/**
	 * Reuses one builder, so each call replaces the previous message and listener. A dialog
	 * appears only if no shared dialog is open and the activity is resumed; otherwise the message
	 * is dropped, not queued.
	 */
	protected void displayError(String title, String msg, String button) {
		mDialogBuilder.setMessage(msg).setTitle(title).setCancelable(false);
		mDialogBuilder.setPositiveButton(button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mIsDialogShow = false;
					}
				});
		// With customized dialogs, the app name replaces the title passed in.
		if (getResources().getBoolean(R.bool.customizeDialogs)) {
			mDialogBuilder.setTitle(getString(R.string.app_name));
			mDialogBuilder.setIcon(R.drawable.icon);
		}
		if (!mIsDialogShow && mCanDisplayDialog) {
			AlertDialog alertDialog = mDialogBuilder.create();
			alertDialog.show();
			DialogUtils.customizeAlertDialog(alertDialog);
			mIsDialogShow = true;
		}
	}

	/**
	 * Confirming records that no autotest was run and finishes the activity; declining only closes
	 * the dialog. The gating is the same as in displayError.
	 */
	protected void displayQuitDialog() {
		mDialogBuilder2
				.setMessage(getString(R.string.quit_message))
				.setTitle(getString(R.string.quit_title)).setCancelable(false);
		mDialogBuilder2.setPositiveButton(getString(R.string.general_dialog_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mIsDialogShow = false;

						saveAutotestExecuted(false);

						// Application will STOP
						MiTecnicoActivity.this.finish();
					}
				});

		mDialogBuilder2.setNegativeButton(getString(R.string.general_dialog_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mIsDialogShow = false;
					}
				});

		if (getResources().getBoolean(R.bool.customizeDialogs)) {
			mDialogBuilder2.setTitle(getString(R.string.app_name));
			mDialogBuilder2.setIcon(R.drawable.icon);
		}
		if (!mIsDialogShow && mCanDisplayDialog) {
			AlertDialog alertDialog = mDialogBuilder2.create();
			alertDialog.show();
			DialogUtils.customizeAlertDialog(alertDialog);
			mIsDialogShow = true;
		}
	}

	/**
	 * Handles a failed or timed-out preload. With dialogs, the user can retry while retries
	 * remain, which reloads the loader URL and decrements the count, or give up, which hides the
	 * loading layout; on the last failure only an acknowledgment is offered. Without dialogs the
	 * same choice is made automatically. With a count of 2, two more loads are tried and the third
	 * failure hides the layout.
	 */
	protected void displayErrorDuringResourceLoadingDialog(boolean timeOut) {

		if (sShowPreLoadDialogs) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			if (retry_download_ressources_count > 0) {
				dialogBuilder.setTitle(
						getString(R.string.resources_error_dialog_title))
						.setCancelable(false);

				if (timeOut) {
					dialogBuilder
							.setMessage(getString(R.string.resources_error_dialog_message_timeout));
				} else {
					dialogBuilder
							.setMessage(getString(R.string.resources_error_dialog_message));
				}

				dialogBuilder.setPositiveButton(
						getString(R.string.general_dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								mIsDialogShow = false;
								preLoadFinished = false;
								mWebViewLoader.loadUrl(mWebViewLoaderRootUrl);
								retry_download_ressources_count--;
							}
						});

				dialogBuilder.setNegativeButton(
						getString(R.string.general_dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								mIsDialogShow = false;

								// Remove loading screen
								findViewById(R.id.relativeLayoutLoadingWebView)
										.setVisibility(View.INVISIBLE);
							}
						});
			} else {
				dialogBuilder.setTitle(
						getString(R.string.resources_error_dialog_title))
						.setCancelable(false);

				if (timeOut) {
					dialogBuilder
							.setMessage(getString(R.string.resources_error_dialog_message_last_try_timeout));
				} else {
					dialogBuilder
							.setMessage(getString(R.string.resources_error_dialog_message_last_try));
				}

				// this button will be used only for the last try
				dialogBuilder.setPositiveButton(
						getString(R.string.error_dialog_button_text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								mIsDialogShow = false;

								// Remove loading screen
								findViewById(R.id.relativeLayoutLoadingWebView)
										.setVisibility(View.INVISIBLE);
							}
						});
			}

			if (getResources().getBoolean(R.bool.customizeDialogs)) {
				dialogBuilder.setTitle(getString(R.string.app_name));
				dialogBuilder.setIcon(R.drawable.icon);
			}
			// If a dialog is already open or the activity is paused, nothing happens: no retry
			// runs and the loading layout stays visible.
			if (!mIsDialogShow && mCanDisplayDialog) {
				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
				DialogUtils.customizeAlertDialog(alertDialog);
				mIsDialogShow = true;
			}
		} else {
			if (retry_download_ressources_count > 0) {
				mIsDialogShow = false;
				preLoadFinished = false;
				mWebViewLoader.loadUrl(mWebViewLoaderRootUrl);
				retry_download_ressources_count--;
			} else {
				mIsDialogShow = false;

				// Remove loading screen
				findViewById(R.id.relativeLayoutLoadingWebView).setVisibility(
						View.INVISIBLE);
			}
		}
	}

	/**
	 * Client shared by all tab WebViews and the loader. It holds the activity weakly and skips its
	 * work once the activity is gone. As an inner class it still reads and writes the outer
	 * activity's fields directly.
	 */
	protected class MiTecnicoWebViewClient extends WebViewClient {

		protected WeakReference<MiTecnicoActivity> mWeakRef;

		public MiTecnicoWebViewClient(MiTecnicoActivity ac) {
			super();
			mWeakRef = new WeakReference<MiTecnicoActivity>(ac);
		}

		/**
		 * Any certificate error cancels the load.
		 */
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Returning false lets the WebView load the URL itself. Returning true means the link was
		 * handled here, by a call dialog or an external app, and the result is also true when the
		 * activity is gone.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			MiTecnicoActivity ac = mWeakRef.get();

			// Map the movistartel scheme to tel
			url = url.replaceAll("movistartel", "tel");
			url = url.replaceAll(":80/", "/");

			if (ac != null) {

				int tab = ac.getWebViewIndex(view);

				BkLog.d("", "tab" + tab + " shouldOverrideUrlLoading? " + url);

				// A "tel:" anywhere in the URL opens a call prompt on devices with telephony, and
				// otherwise an information dialog showing the number.
				if (url.contains("tel:")) {
					if (ac.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY)) {
						showDialogCall(url, ac);
					} else {
						showDialog(url, ac);
					}
				} else {
					// Urls inside the app schema stay in the webview,
					// any other url is opened in the external browser.
					if (ac.isUrlInsideSchema(url)) {
						result = false;
					} else {
						// An external link from the social tab also requests a reload of that
						// tab's root page, subject to the loading check in loadRootUrl.
						if (tab == TAB_SOCIAL) {
							loadRootUrl(tab);
						}

						BkLog.d("",
								"Launch a browser for this external url: "
										+ url);
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						try {
							ac.startActivity(i);
						} catch (ActivityNotFoundException ex) {
							// No installed app takes this link: the page stays as it is.
						}
					}
				}
			}
			return result;
		}

		/**
		 * For tab WebViews, marks the tab LOADING and injects the asset script with
		 * WEBVIEW_INTERNAL_ID replaced by the tab index, for example "3" for TAB_SOCIAL, so the
		 * page can report which tab it is in. For the loader, posts a timeout: if preLoadFinished
		 * is still false after the configured milliseconds, loading stops and the timeout variant
		 * of the preload error handling runs.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			BkLog.d("Javascript", "onPageStarted : " + url);

			MiTecnicoActivity ac = mWeakRef.get();
			if (ac != null) {
				if (view != mWebViewLoader) {
					int i = ac.getWebViewIndex(view);
					loadingWebViewState[i] = WebViewLoadingState.LOADING
							.value();

					String newJavascripts = mJavascriptInjected.replaceAll(
							"WEBVIEW_INTERNAL_ID", String.valueOf(i));

					view.loadUrl("javascript:(function () { " + newJavascripts
							+ "})()");

				} else {
					Runnable run = new Runnable() {

						public void run() {
							if (!preLoadFinished) {
								mWebViewLoader.stopLoading();
								displayErrorDuringResourceLoadingDialog(true);
							}
						}
					};
					int urlLoaderTimeoutInMilliSecond = ac
							.getResources()
							.getInteger(
									R.integer.urlLoaderTimeoutInMilliSecond);
					new Handler().postDelayed(run, urlLoaderTimeoutInMilliSecond);

				}
			}
		}

		/**
		 * For tabs, redraws the visible tab, clears the history of every flagged tab and adds the
		 * PAGE_FINISHED_STEP bit. It hides the loader once the current tab has both bits and
		 * re-enables any tab other than 0. For the loader it only records preLoadFinished; hiding
		 * the loading layout waits for bkResourcesLoadedOk.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			MiTecnicoActivity ac = mWeakRef.get();
			if (ac != null) {
				if (view != mWebViewLoader) {
					// End page charge
					int i = ac.getWebViewIndex(view);
					int currentTab = ac.getCurrentTab();
					BkLog.d("", "---- TAB" + i + " " + view.getProgress()
							+ "% LOADED -> URL=" + url + " ----");

					if (i == currentTab) {
						mWebView[currentTab].invalidate();
					}

					for (int j = 0; j < NUM_TABS; j++) {
						clearHistoryIfRequested(j);
					}

					// A state of 2 (the page script already reported) becomes 3, which is
					// LOADING_FINISHED. A state of 0 becomes 1 and waits for the script.
					loadingWebViewState[i] = loadingWebViewState[i]
							| WebViewLoadingState.PAGE_FINISHED_STEP.value();

					if (i == currentTab
							&& loadingWebViewState[i] == WebViewLoadingState.LOADING_FINISHED
									.value()) {
						ac.showFakeLoader(false, "onPageFinished");
					}

					if (i > 0) {
						setTabEnabled(i, true);
					}

				} else {
					preLoadFinished = true;
				}
			}
		}

		/**
		 * While the preload layout is visible, any error counts as a preload failure. Resources
		 * are then marked loaded, so updateWebViews stops routing through the loader. Otherwise a
		 * generic error dialog appears and the tab is flagged as failed. Tab 0 reloads its start
		 * page, while other tabs load the error page.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			MiTecnicoActivity ac = mWeakRef.get();
			if (ac != null) {

				if (ac.findViewById(R.id.relativeLayoutLoadingWebView)
						.getVisibility() == View.VISIBLE) {

					displayErrorDuringResourceLoadingDialog(false);

					mAllRessourcesLoaded = true;

				} else {
					int i = ac.getWebViewIndex(view);

					BkLog.d("", "---- TAB" + i + " FAILED "
							+ view.getProgress() + "% -> URL=" + failingUrl
							+ " ERR=" + description + " ----");

					final String title = ac.getString(R.string.error_dialog_title);
					final String button = ac
							.getString(R.string.error_dialog_button_text);
					final String msg = ac.getString(R.string.error_dialog_message);
					ac.displayErrorOnMainThread(title, msg, button);

					if (i == 0) {
						ac.mErrorWebView[0] = true;
						ac.loadRootUrlInLocalWebView();
					} else if (validTabIndex(i)) {
						ac.mErrorWebView[i] = true;
						ac.mWebView[i].loadUrl(getString(R.string.urlError));
					}
				}
			}
		}

	}

	/**
	 * Methods that page JavaScript calls as window.JSInterface. These calls do not arrive on the
	 * UI thread, so any work that touches views is posted with runOnUiThread. The activity is held
	 * weakly.
	 */
	public class JSInterface {

		public Thread thread;
		protected WeakReference<MiTecnicoActivity> mWeakRef;
		protected String ret;

		public JSInterface(MiTecnicoActivity ac) {
			mWeakRef = new WeakReference<MiTecnicoActivity>(ac);
		}

		/**
		 * Stores a value and wakes one thread waiting on this object's monitor.
		 */
		@JavascriptInterface
		public synchronized void setReturn(String ret) {
			this.ret = ret;
			notify();

		}

		/**
		 * Called by the loader page once its resources are in. It hides the loading layout and
		 * marks resources as loaded, after which updateWebViews loads or enables the remote tabs.
		 */
		@JavascriptInterface
		public void bkResourcesLoadedOk() {
			BkLog.d("DEBUG", "bkResourcesLoadedOk");
			final MiTecnicoActivity activity = mWeakRef.get();

			if (activity != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						activity.findViewById(
								R.id.relativeLayoutLoadingWebView)
								.setVisibility(View.INVISIBLE);
						mAllRessourcesLoaded = true;
					}
				});
			}
		}

		/**
		 * The page reports a preload failure. This goes through the non-timeout error path and
		 * then marks resources as loaded, so later calls to updateWebViews no longer preload.
		 */
		@JavascriptInterface
		public void bkResourcesLoadedErr() {

			BkLog.d("DEBUG", "bkResourcesLoadedErr");
			final MiTecnicoActivity activity = mWeakRef.get();

			if (activity != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						displayErrorDuringResourceLoadingDialog(false);

						mAllRessourcesLoaded = true;
					}
				});
			}
		}

		/**
		 * Finds the tab whose current URL equals the reported one exactly and ORs in
		 * BKPAGE_LOADED_STEP; if no tab matches, nothing changes. If this brings the visible tab
		 * to LOADING_FINISHED, the loader is hidden.
		 */
		@JavascriptInterface
		public void bkPageLoadedForURL(final String url) {
			BkLog.d("DEBUG", "bkPageLoadedForURL : " + url);

			final MiTecnicoActivity activity = mWeakRef.get();
			if (activity != null) {

				runOnUiThread(new Runnable() {

					public void run() {
						// The tab that is currently visible
						final int currentTab = activity.getCurrentTab();
						int i = -1;

						for (int j = 0; j < mWebView.length; j++) {
							WebView webviewTmp = activity.mWebView[j];
							if (webviewTmp != null) {
								String webViewUrl = webviewTmp.getUrl();
								if (webViewUrl != null
										&& webViewUrl.equals(url)) {
									i = j;
									break;
								}
							}
						}

						BkLog.d("DEBUG", "Id de la webview : " + i);

						// End page charge
						if (i >= 0 && i < loadingWebViewState.length) {
							loadingWebViewState[i] = loadingWebViewState[i]
									| WebViewLoadingState.BKPAGE_LOADED_STEP
											.value();

							if (i == currentTab
									&& loadingWebViewState[i] == WebViewLoadingState.LOADING_FINISHED
											.value()) {
								activity.showFakeLoader(false, "onPageFinished");
							}
						}
					}
				});
			}
		}

		/**
		 * Native back for pages without their own history handler. A previous entry of about:blank
		 * reloads tab 0's start page, no previous entry offers the quit dialog, and anything else
		 * steps back in the current tab.
		 */
		@JavascriptInterface
		public void goBackII() {
			BkLog.w("JSInterface", "goBack nativo");
			final MiTecnicoActivity activity = mWeakRef.get();
			if (activity != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						WebView webView = currentWebView();
						String previousUrl = getPreviousUrl(webView);
						if (previousUrl.equals("about:blank")) {
							mClearWebView[0] = true;
							loadRootUrlInLocalWebView();
						} else if (previousUrl.equals("")) {
							BkLog.d("", "QUITING APPLICATION");
							displayQuitDialog();
						} else {
							goBack();
						}
					}
				});
			}
		}

		/**
		 * In tab 0, clears history and reloads the start page for the current connectivity, like
		 * loadRootUrlInLocalWebView but without its still-loading check. In any other tab it
		 * offers the quit dialog.
		 */
		@JavascriptInterface
		public void appNativeHomeBack() {
			MiTecnicoActivity ac = mWeakRef.get();
			if (ac != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (mWebView[0].equals(currentWebView())) {
							mWebView[0].clearHistory();
							mClearWebView[0] = true;

							if (isOnline()) {
								BkLog.d("loadLocalWebView",
										"Loading root (online) url in tab 0...");
								getUrlOnlineTab1();
								mWebView[0].loadUrl(sUrlTab1_online);
							} else {
								BkLog.d("loadLocalWebView",
										"Loading root (offline) url in tab 0...");
								mWebView[0].loadUrl(sUrlTab1_offline);
							}

							loadingWebViewState[0] = WebViewLoadingState.LOADING
									.value();
						} else {
							BkLog.d("", "QUITING APPLICATION");
							displayQuitDialog();
						}
					}
				});
			}

		}

		/**
		 * The page passes its tab index as a string, matching the id injected in onPageStarted,
		 * and the loader is hidden only if that tab is visible. A non-numeric value makes
		 * Integer.parseInt throw NumberFormatException.
		 */
		@JavascriptInterface
		public void hideFakeLoader(String i) {
			final MiTecnicoActivity activity = mWeakRef.get();
			if (activity != null) {
				final int currentTab = activity.getCurrentTab();
				BkLog.d("DEBUG", "Id de la webview : " + i);
				if (Integer.parseInt(i) == currentTab) {
					runOnUiThread(new Runnable() {
						public void run() {
							activity.showFakeLoader(false, "onPageFinished");
						}
					});
				}
			}
		}

		/**
		 * checkNetwork posts its own UI work, so it can be called from the bridge thread.
		 */
		@JavascriptInterface
		public void checkNetwork() {
			MiTecnicoActivity ac = mWeakRef.get();
			if (ac != null) {
				ac.checkNetwork();
			}
		}

		/**
		 * The flag is committed before leaving, so it is already stored when onResume runs on
		 * return.
		 */
		@JavascriptInterface
		public void allowGeolocationClicked() {
			MiTecnicoActivity ac = mWeakRef.get();

			if (ac != null) {
				// Remember the jump to the location settings so that
				// onResume can go back in the webview afterwards.

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(ac);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(
						getString(R.string.pref_jumping_to_geoloc_menu), true)
						.commit();
				ac.enableLocationSettings();
			}
		}

		/**
		 * Forwards page messages to the debug log under a fixed tag.
		 */
		@JavascriptInterface
		public void logg(String log) {
			BkLog.d("YANNICK", log);
		}

		/**
		 * Starts SelftestActivity only if the SIM check passes (or the allowAllSIMs flag skips it)
		 * and the platform level is high enough. Otherwise an explanatory error dialog is shown on
		 * the UI thread.
		 */
		@JavascriptInterface
		public void oneClicked() {

			final MiTecnicoActivity activity = mWeakRef.get();

			if (activity != null) {
				boolean allowAllSIMs = getResources().getBoolean(
						R.bool.allowAllSIMs);

				if (!allowAllSIMs && !isSimMovistar()) {
					displayErrorOnMainThread(getString(R.string.no_sim_movistar_title),
							getString(R.string.no_sim_movistar),
							getString(R.string.error_dialog_button_text));
				} else
				// The Autocheck needs API level 8 or higher
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					activity.launchSelfTestActivity();
				} else {
					displayErrorOnMainThread(getString(R.string.no_valid_android_title),
							getString(R.string.no_valid_android),
							getString(R.string.error_dialog_button_text));
				}

			}
		}

		/**
		 * Delegates to the activity's twoClicked, which posts its work to the UI thread.
		 */
		@JavascriptInterface
		public void twoClicked() {
			MiTecnicoActivity ac = mWeakRef.get();
			if (ac != null) {
				ac.twoClicked();
			}
		}

		@JavascriptInterface
		public void onBkPageLoaded() {
		}

		/**
		 * Steps back in whichever tab is visible when the posted runnable runs. Unlike the other
		 * methods, it does not check the activity reference.
		 */
		@JavascriptInterface
		public void goBack() {
			BkLog.w("JSInterface", "goBack nativo");
			runOnUiThread(new Runnable() {
				public void run() {
					WebView webView = currentWebView();
					webView.goBack();
				}
			});
		}

		/**
		 * Opens a plain-text share chooser. Null or empty arguments fall back to string resources,
		 * and the default address is the share_url resource followed by the package name. The text
		 * is the message, a newline, then the address.
		 */
		@JavascriptInterface
		public void appNativeShareApp(String msg, String sbj, String url) {

			MiTecnicoActivity ac = mWeakRef.get();

			String appId = ac.getPackageName();
			String message;
			String subject;
			String address;

			message = msg == null || msg.equals("") ? getString(R.string.share_message)
					: msg;
			subject = sbj == null || sbj.equals("") ? getString(R.string.share_subject)
					: sbj;
			address = url == null || url.equals("") ? getString(R.string.share_url)
					+ appId
					: url;
			String txt = message + "\n" + address;

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.setType("text/plain");
			ac.startActivity(sendIntent);
		}
	}

	/**
	 * With no Wi-Fi or mobile network, remote tabs are disabled and tab 0 falls back to its
	 * offline page. If the device was already online, dynamic cookies are refreshed and then tab 0
	 * is corrected, or the full update reruns if resources are not loaded. Coming back from
	 * offline, everything is set up again, cookies included. In both online cases the remote tabs
	 * end up enabled.
	 */
	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			updateConnectionType(context, "NetworkReceiver.onReceive");

			BkLog.d("", "----NetworkReceiver----" + sWifiConnected + " "
					+ sMobileConnected);

			// A network that is neither Wi-Fi nor mobile counts as disconnected here, even when
			// isOnline reports true.
			if (!sWifiConnected && !sMobileConnected) {
				enableRemoteTabs(false);
				updateWebViews();
			} else {
				if (mPreviousOnline) {
					configureDynamicCookies();
					if (mAllRessourcesLoaded) {
						updateLocalWebView();
					} else {
						updateWebViews();
					}

				} else {
					mPreviousOnline = true;
					configureAndLoadWebViews();
				}
				enableRemoteTabs(true);
			}
		}
	}

	/**
	 * Host of a URL string resource, or null when it has none.
	 */
	public String getHost(int resId) {
		String host = null;
		try {
			host = Uri.parse(getString(resId)).getHost();
		} catch (NullPointerException err) {
		}
		return host;
	}

	/**
	 * Callable from any thread, because both the error dialog and the tab 0 update are posted to
	 * the UI thread.
	 */
	protected void checkNetwork() {
		if (!isOnline()) {
			final String title = getString(R.string.error_dialog_title);
			final String button = getString(R.string.error_dialog_button_text);
			final String msg = getString(R.string.error_dialog_message);
			displayErrorOnMainThread(title, msg, button);
		}

		runOnUiThread(new Runnable() {
			public void run() {

				/*
				 * If the phone is offline and we load root offline url in
				 * button 1, we need to do nothing. The RemoteWebViews are
				 * already disabled. User won't be able to load remote
				 * WebViews, then no need to spend cpu resources and update
				 * rootUrl of those WebViews.
				 */

				updateLocalWebView();
			}
		});
	}

	public void enableLocationSettings() {
		Intent settingsIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(settingsIntent);
	}

	/**
	 * A network that is still connecting already counts as online.
	 */
	protected boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Only Wi-Fi counts as fast. As a side effect, when stats are enabled and the connection
	 * qualifies below, the stored phone number and environment are sent to the stats URL.
	 */
	public boolean isAFastConnection() {
		updateConnectionType(this, "isAFastConnection");

		boolean fastConn = sWifiConnected;

		BkLog.d("", "isAFastConnection=" + fastConn);

		// && binds tighter than ||, so Wi-Fi alone qualifies and mobile qualifies only with one of
		// the two subtypes. Mobile with subtype "EDGE" sends nothing.
		if (sGenerateStats && (sWifiConnected || sMobileConnected
						&& (sMobileProtocol.equals("HSDPA") || sMobileProtocol
						.equals("UMTS")))) {

			retrieveUserPhoneNumber();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String userPhoneNumber = prefs.getString(
					getString(R.string.pref_phone_number),
					getString(R.string.pref_phone_number_default));

			String environment = "pro";
			if (!sProductionRelease)
			{
				environment = "pre";
			}
			
			CsvStats.sendStatsToServer(sAutocheckStatsUrl, userPhoneNumber, environment);
		}
		return fastConn;
	}

	/**
	 * Compares the stored operator code, refreshed just before, after lower-casing it. An empty
	 * code never matches.
	 */
	protected boolean isSimMovistar() {

		boolean result = false;

		retrieveSimOperator();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String simOperator = prefs.getString(
				getString(R.string.pref_sim_operator), "");

		String mcc = simOperator.toLowerCase();

		// MCC + MNC of the Movistar network
		result = mcc.equals("21407");

		return result;
	}

	/**
	 * Reports a change against mPreviousOnline and records the new state, so an immediate second
	 * call returns false.
	 */
	public boolean onlineStatusChanged() {
		boolean result = false;
		boolean current = isOnline();

		if (current != mPreviousOnline) {
			mPreviousOnline = current;
			result = true;
		}
		BkLog.d("", "onlineStatusChanged=" + result);
		return result;
	}

	/**
	 * True only for an offline-to-online change, and only then is the new state recorded. A change
	 * from online to offline leaves mPreviousOnline true.
	 */
	public boolean transitioningFromOfflineToOnline() {
		boolean result = false;
		boolean current = isOnline();

		if (!mPreviousOnline && current) {
			result = true;
			mPreviousOnline = current;
		}
		BkLog.d("", "transitioningFromOfflineToOnline=" + result);
		return result;
	}

	/**
	 * Matches by reference among the tab WebViews. Returns -1 for the loader or any other view.
	 */
	private int getWebViewIndex(WebView v) {
		int index = -1;
		for (int i = 0; i < NUM_TABS; i++) {
			if (v == mWebView[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int getCurrentTab() {
		return getTabHost().getCurrentTab();
	}

	/**
	 * Returns null if the current tab has not loaded anything yet.
	 */
	private String getCurrentUrl() {
		int currentTab = getTabHost().getCurrentTab();
		return mWebView[currentTab].getUrl();
	}

	/**
	 * Any index outside 0 to 3 falls back to tab 0.
	 */
	private WebView currentWebView() {
		int webViewIndex = getTabHost().getCurrentTab();
		WebView currentWebview;
		switch (webViewIndex) {
		case 0:
			currentWebview = mWebView[0];
			break;
		case 1:
			currentWebview = mWebView[1];
			break;
		case 2:
			currentWebview = mWebView[2];
			break;
		case 3:
			currentWebview = mWebView[3];
			break;

		default:
			currentWebview = mWebView[0];
			break;
		}
		return currentWebview;
	}

	/**
	 * Only the header info button has this listener; it opens the information page in
	 * InfoActivity.
	 */
	public void onClick(View v) {
		Intent intent = new Intent(this, InfoActivity.class);
		intent.putExtra("extraURL", sBaseUrl
				+ getString(R.string.menuLinkInformacion));
		startActivity(intent);
	}

	/**
	 * Online, it only shows the loader. Offline, it opens SendSmsActivity when the SIM is ready
	 * and shows an error otherwise.
	 */
	public void twoClicked() {

		BkLog.d("", "------------ TWO CLICKED -----------");

		runOnUiThread(new Runnable() {
			public void run() {

				if (isOnline()) {
					showFakeLoader(true, "twoClicked");
				} else {

					TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

					if (telMgr.getSimState() != TelephonyManager.SIM_STATE_READY) {
						displayError(getString(R.string.no_sim_title),
								getString(R.string.no_sim),
								getString(R.string.error_dialog_button_text));
					} else {
						Intent intent = new Intent(MiTecnicoActivity.this,
								SendSmsActivity.class);
						MiTecnicoActivity.this.startActivity(intent);

					}
				}
			}
		});
	}

	/**
	 * Posted to the UI thread because the JavaScript bridge calls it.
	 */
	public void launchSelfTestActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(MiTecnicoActivity.this,
						SelftestActivity.class);
				MiTecnicoActivity.this.startActivity(intent);

			}
		});
	}

	/**
	 * Returns -1 for an unknown tag. In callers, validTabIndex then makes hasRootUrlLoaded and
	 * loadRootUrl do nothing, while setTabCookie writes -1.
	 */
	private int getTabIndexFromName(String tabName) {
		int tabIndex = -1;
		for (int i = 0; i < MAX_TABS; i++) {
			if (sTabName[i].equals(tabName)) {
				tabIndex = i;
				break;
			}
		}
		return tabIndex;
	}

	/**
	 * Maps a start URL to its tab by exact match, or -1 otherwise. Tab 0 accepts either its online
	 * or its offline URL.
	 */
	private int getTabIndexFromUrl(String url) {
		int tabIndex = -1;

		if ((url.equals(sUrlTab1_online)) || (url.equals(sUrlTab1_offline))) {
			tabIndex = 0;
		} else if (url.equals(mRootUrl[1])) {
			tabIndex = 1;
		} else if (url.equals(mRootUrl[2])) {
			tabIndex = 2;
		} else if (url.equals(mRootUrl[3])) {
			tabIndex = 3;
		}

		return tabIndex;
	}

	/**
	 * A tab counts as ready when its URL, with "%23" turned back into '#', equals its root URL
	 * exactly, no error is flagged and both loading steps have arrived. Invalid indexes and tabs
	 * with no URL give false, so callers reload them.
	 */
	private boolean hasRootUrlLoaded(int i) {

		boolean hasRootUrlLoaded = false;
		String currentUrl = "?";

		if (validTabIndex(i)) {
			currentUrl = mWebView[i].getUrl();

			if (currentUrl != null) {
				currentUrl = currentUrl.replaceAll("%23", "#");

				if (i == 0) {
					// Tab 0's online root depends on the current network, so it is recomputed
					// before the comparison.
					getUrlOnlineTab1();
					String rootUrlOnline = sUrlTab1_online;
					String rootUrlOffline = sUrlTab1_offline;

					if ((rootUrlOnline.equals(currentUrl) || rootUrlOffline
							.equals(currentUrl))
							&& mErrorWebView[i] == false
							&& loadingWebViewState[i] == WebViewLoadingState.LOADING_FINISHED
									.value()) {
						hasRootUrlLoaded = true;
					} else {
						BkLog.d("", "mErrorWebView=" + mErrorWebView[i]
								+ " mIsLoadingWebView="
								+ loadingWebViewState[i] + "(tab" + i + ")");
					}
				} else {

					if (mRootUrl[i].equals(currentUrl)
							&& mErrorWebView[i] == false
							&& loadingWebViewState[i] == WebViewLoadingState.LOADING_FINISHED
									.value()) {
						hasRootUrlLoaded = true;
					} else {
						BkLog.d("", "mErrorWebView=" + mErrorWebView[i]
								+ " mIsLoadingWebView="
								+ loadingWebViewState[i] + "(tab" + i + ")");
					}
				}
			} else {
				BkLog.d("", "current url is null (tab" + i + ")");
			}
		}

		BkLog.d("", "tab" + i + " hasRootUrlLoaded=" + hasRootUrlLoaded
				+ " url=" + currentUrl);

		return hasRootUrlLoaded;
	}

	/**
	 * Tab 0 goes through loadRootUrlInLocalWebView, and the return value stays false. Other tabs
	 * reload only if not already loading: the state becomes LOADING first so repeated selection
	 * does not stack loads, view and history are cleared, and history is flagged to be cleared
	 * again at onPageFinished. Returns whether a remote load was started.
	 */
	private boolean loadRootUrl(int i) {

		boolean loadRequested = false;

		if (validTabIndex(i)) {
			if (i == 0) {
				loadRootUrlInLocalWebView();
			} else {

				if (loadingWebViewState[i] == WebViewLoadingState.LOADING_FINISHED
						.value()) {
					loadingWebViewState[i] = WebViewLoadingState.LOADING.value();

					mWebView[i].clearView();
					mWebView[i].clearHistory();
					BkLog.d("loadRootUrl", "Loading root url in tab " + i
							+ "...");
					mWebView[i].loadUrl(mRootUrl[i]);

					mClearWebView[i] = true;

					loadRequested = true;
				}
			}
		}
		return loadRequested;
	}

	/**
	 * A URL stays inside the app when it matches the release-specific inside schema or the local
	 * URL resource. Null or empty URLs never do.
	 */
	private boolean isUrlInsideSchema(String url) {
		boolean isUrlInsideSchema = false;

		if (url != null && !url.equals("")) {
			if (urlMatches(url, sProductionRelease ? getString(R.string.urlInsideSchema)
					: getString(R.string.urlInsideSchemaPRE))
					|| urlMatches(url, getString(R.string.localUrl))) {
				isUrlInsideSchema = true;
			}
		}
		BkLog.d("", "url=" + url + " isUrlInsideSchema=" + isUrlInsideSchema);
		return isUrlInsideSchema;

	}

	private static boolean urlMatches(String url, String base) {
		if (base == null || base.equals("")) {
			return false;
		}
		if (url.startsWith(base)) {
			if (base.endsWith("/") || url.length() == base.length()) {
				return true;
			}
			char next = url.charAt(base.length());
			if (next == '/' || next == '?' || next == '#' || next == ':') {
				return true;
			}
		}
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		String domain = base.toLowerCase();
		return host.equals(domain)
				|| host.endsWith(domain.startsWith(".") ? domain : "." + domain);
	}

	/**
	 * Updates the tab cookie first, so the next request carries the new index. Offline, only the
	 * network check runs. Online, the loader is shown and the root page loaded, unless the tab
	 * already shows its fully loaded root.
	 */
	public void onTabChanged(String tabName) {
		int tabIndex = getTabIndexFromName(tabName);
		BkLog.d("TAB_CHANGED", "TAB=" + tabIndex);
		setTabCookie(tabIndex);
		if (!isOnline()) {
			checkNetwork();
		} else {
			if (hasRootUrlLoaded(tabIndex)) {
				showFakeLoader(false, "onTabChanged");
			} else {
				showFakeLoader(true, "onTabChanged");
				loadRootUrl(tabIndex);
			}
		}
	}

	void setTabCookie() {
		setTabCookie(getCurrentTab());
	}

	/**
	 * Writes the tab index as a cookie on both hosts, for example 2 for TAB_REPARA, or 4
	 * (TAB_UNKNOWN) while paused.
	 */
	void setTabCookie(int idx) {
		CookieManager mgr = CookieManager.getInstance();
		sCookieTab = String.format("%s=%s", getString(R.string.cookie_tab_name),
				idx);

		String host = host();
		String host3G = host3G();

		mgr.setCookie(host3G, sCookieTab);
		mgr.setCookie(host, sCookieTab);

	}

	/**
	 * Cookie host, picked between the production and pre-production resources in the same way as
	 * configureDynamicCookies.
	 */
	private String host() {
		return sProductionRelease ? getHost(R.string.baseUrl)
				: getHost(R.string.baseUrlPRE);
	}

	private String host3G() {
		return sProductionRelease ? getHost(R.string.baseUrl3G)
				: getHost(R.string.baseUrlPRE3G);
	}

	/**
	 * Tapping the selected tab again reloads its root page, unless that page is already showing
	 * and fully loaded; this returns the tab to its root after the user navigated inside it.
	 */
	public void onSelfTabClicked(String tabName) {
		int tabIndex = getTabIndexFromName(tabName);
		BkLog.d("SELF_TAB", "TAB=" + tabIndex);
		if (hasRootUrlLoaded(tabIndex)) {
			showFakeLoader(false, "onSelfTabClicked");
		} else {
			showFakeLoader(true, "onSelfTabClicked");
			loadRootUrl(tabIndex);
		}
	}

	/**
	 * The fade-out plays only when a visible loader is hidden; the view becomes invisible
	 * immediately after the animation starts.
	 */
	private void showFakeLoader(boolean show, String from) {
		BkLog.d("showFakeLoader", (show ? "Show" : "Hide")
				+ " fake loader (Ordered by " + from + ")");

		/*
		 * if fake loader is currently visible then fade out it
		 */
		if (!show && mLoaderView.getVisibility() == View.VISIBLE) {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.fadeout);
			mLoaderView.startAnimation(fadeOutAnimation);
		}
		mLoaderView.setVisibility((show ? View.VISIBLE : View.INVISIBLE));
	}

	public boolean validTabIndex(int i) {
		return (i >= 0 && i < NUM_TABS);
	}

	/**
	 * Also clears the error flag, so a tab whose page finished counts as loaded again.
	 */
	public void clearHistoryIfRequested(int i) {
		if (validTabIndex(i) && mClearWebView[i]) {
			mWebView[i].clearHistory();
			mClearWebView[i] = false;
			mErrorWebView[i] = false;
		}
	}

	/**
	 * Recomputes the static Wi-Fi, mobile, roaming and subtype flags from the active network;
	 * every reader shares these flags. Other network types clear both connection flags but keep
	 * roaming from the network, and no network clears everything.
	 */
	public void updateConnectionType(Context context, String caller) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		sMobileProtocol = "";

		if (networkInfo != null) {

			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				sWifiConnected = true;
				sMobileConnected = false;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				sMobileConnected = true;
				sWifiConnected = false;
				sMobileProtocol = networkInfo.getSubtypeName();
			} else {
				sWifiConnected = false;
				sMobileConnected = false;
			}
			sRoaming = networkInfo.isRoaming();
		} else {
			sWifiConnected = false;
			sMobileConnected = false;
			sRoaming = false;
		}

		BkLog.d("", "wifi=" + sWifiConnected + " 3g=" + sMobileConnected + " "
				+ sMobileProtocol + " caller=" + caller);
	}

	/**
	 * Shows the number without its "tel:" prefix and, on confirmation, starts ACTION_CALL with the
	 * URL. If no app handles the intent, nothing happens.
	 */
	private void showDialogCall(String url, final MiTecnicoActivity activity) {
		final String urlCall = url;

		MovistarDialogBuilder dialogBuilder = new MovistarDialogBuilder(
				activity);
		dialogBuilder
				.setMessage(
						activity.getString(R.string.ask_call)
								+ " "
								+ url.replaceAll("tel:", "") + "?")
				.setTitle(activity.getString(R.string.alert_title));

		dialogBuilder.setPositiveButton(activity.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						try {
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse(urlCall));
							activity.startActivity(callIntent);
						} catch (ActivityNotFoundException ex) {
						}
					}
				});
		dialogBuilder.setNegativeButton(activity.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		MovistarDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Information only: shows the number without "tel:" and offers a single OK button.
	 */
	private void showDialog(String url, final MiTecnicoActivity activity) {
		MovistarDialogBuilder dialogBuilder = new MovistarDialogBuilder(
				activity);
		dialogBuilder.setMessage(
				activity.getString(R.string.mas_info) + " "
						+ url.replaceAll("tel:", "")).setTitle(
				activity.getString(R.string.alert_title));

		dialogBuilder.setPositiveButton(activity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		MovistarDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

}
