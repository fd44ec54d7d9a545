/*
 * Launches the main activity with SIM 21407 and Wi-Fi and checks its start state: eleven tests
 * registered in TestManager, four tabs, the second tab's label, the Wi-Fi start page requested in
 * tab 1, and the info button present.
 */
package com.callarix.android.soportemovistar.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.callarix.android.soportemovistar.es.activities.MiTecnicoActivity;
import com.callarix.android.soportemovistar.es.managers.TestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensWithFourTabsAndRequestsTabOnePage() {
		// SIM and connection are set before the launch because the activity picks tab 1's start
		// URL from the connection while it is created.
		Phone.sim("21407");
		Phone.wifi();
		MiTecnicoActivity activity = Robolectric.setupActivity(MiTecnicoActivity.class);

		assertEquals(11, TestManager.getInstance().getAllTests().size());
		TabHost tabHost = activity.getTabHost();
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		TextView tab2 = (TextView) tabHost.getTabWidget().getChildTabViewAt(1);
		assertEquals(activity.getString(R.string.tab2), tab2.getText().toString());
		WebView tab1 = (WebView) activity.findViewById(R.id.webview1);
		// getLastLoadedUrl reports the URL passed to loadUrl; the host's web view does not fetch
		// it.
		assertEquals(activity.getString(R.string.urlTab1_onlinePRE), shadowOf(tab1).getLastLoadedUrl());
		assertNotNull(activity.findViewById(R.id.tabbar_header_info_button));
	}
}
