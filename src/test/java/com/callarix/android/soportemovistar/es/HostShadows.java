/*
 * Replaces Robolectric's tab shadows with shadows that forward every call to the real Android
 * code. Each shadow gets the shadowed instance through @RealObject and passes each @Implementation
 * method on through a reflector interface. The @Direct methods of that interface run the
 * framework's own code instead of the shadow. TabActivity then returns the tab host and widget of
 * its layout, TabHost builds and switches real tabs, and TabSpec creates real indicators and
 * content.
 */
package com.callarix.android.soportemovistar.es;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host quirk: Robolectric's own TabActivity/TabHost shadows record tabs without building them and
 * hand out a TabHost that is not the layout's. These shadows send every call back to the
 * framework's own code, so the real tab host, tab widget and indicators work.
 */
public final class HostShadows {

	/**
	 * Only holds the nested shadows; never instantiated.
	 */
	private HostShadows() {
	}

	/**
	 * Extends ShadowTabActivity, so the rest of that shadow is inherited; only the two methods
	 * below are redirected.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowTabActivity {
		/**
		 * Robolectric injects the activity that this shadow belongs to.
		 */
		@RealObject
		private TabActivity mReal;

		@Implementation
		protected TabHost getTabHost() {
			return reflector(TabActivityReflector.class, mReal).getTabHost();
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return reflector(TabActivityReflector.class, mReal).getTabWidget();
		}
	}

	/**
	 * Each method must match the framework's signature exactly, because the reflector finds the
	 * real method by name and parameter types.
	 */
	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowTabHost {
		@RealObject
		private TabHost mReal;

		private TabHostReflector real() {
			return reflector(TabHostReflector.class, mReal);
		}

		@Implementation
		public TabHost.TabSpec newTabSpec(String tag) {
			return real().newTabSpec(tag);
		}

		@Implementation
		public void addTab(TabHost.TabSpec tabSpec) {
			real().addTab(tabSpec);
		}

		@Implementation
		public void setCurrentTab(int index) {
			real().setCurrentTab(index);
		}

		@Implementation
		public void setCurrentTabByTag(String tag) {
			real().setCurrentTabByTag(tag);
		}

		@Implementation
		public int getCurrentTab() {
			return real().getCurrentTab();
		}

		@Implementation
		public String getCurrentTabTag() {
			return real().getCurrentTabTag();
		}

		@Implementation
		public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
			real().setOnTabChangedListener(listener);
		}

		@Implementation
		public View getCurrentView() {
			return real().getCurrentView();
		}

		@Implementation
		public TabWidget getTabWidget() {
			return real().getTabWidget();
		}
	}

	@ForType(TabHost.class)
	interface TabHostReflector {
		@Direct
		TabHost.TabSpec newTabSpec(String tag);

		@Direct
		void addTab(TabHost.TabSpec tabSpec);

		@Direct
		void setCurrentTab(int index);

		@Direct
		void setCurrentTabByTag(String tag);

		@Direct
		int getCurrentTab();

		@Direct
		String getCurrentTabTag();

		@Direct
		void setOnTabChangedListener(TabHost.OnTabChangeListener listener);

		@Direct
		View getCurrentView();

		@Direct
		TabWidget getTabWidget();
	}

	/**
	 * Needed because the real addTab uses the indicator and content that only the real
	 * setIndicator and setContent create.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow extends ShadowTabHost.ShadowTabSpec {
		@RealObject
		private TabHost.TabSpec mReal;

		private TabSpecReflector real() {
			return reflector(TabSpecReflector.class, mReal);
		}

		@Implementation
		public String getTag() {
			return real().getTag();
		}

		@Implementation
		public TabHost.TabSpec setIndicator(View view) {
			return real().setIndicator(view);
		}

		@Implementation
		public TabHost.TabSpec setIndicator(CharSequence label) {
			return real().setIndicator(label);
		}

		@Implementation
		public TabHost.TabSpec setIndicator(CharSequence label, Drawable icon) {
			return real().setIndicator(label, icon);
		}

		@Implementation
		public TabHost.TabSpec setContent(Intent intent) {
			return real().setContent(intent);
		}

		@Implementation
		public TabHost.TabSpec setContent(TabHost.TabContentFactory factory) {
			return real().setContent(factory);
		}

		@Implementation
		public TabHost.TabSpec setContent(int viewId) {
			return real().setContent(viewId);
		}
	}

	/**
	 * The same signature rule as the other reflectors: the three setIndicator and three setContent
	 * overloads are told apart by their parameter types.
	 */
	@ForType(TabHost.TabSpec.class)
	interface TabSpecReflector {
		@Direct
		String getTag();

		@Direct
		TabHost.TabSpec setIndicator(View view);

		@Direct
		TabHost.TabSpec setIndicator(CharSequence label);

		@Direct
		TabHost.TabSpec setIndicator(CharSequence label, Drawable icon);

		@Direct
		TabHost.TabSpec setContent(Intent intent);

		@Direct
		TabHost.TabSpec setContent(TabHost.TabContentFactory factory);

		@Direct
		TabHost.TabSpec setContent(int viewId);
	}
}
