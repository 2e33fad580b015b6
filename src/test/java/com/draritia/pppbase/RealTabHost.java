package com.draritia.pppbase;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own TabHost shadow keeps tabs to itself and never adds their indicator views to
// the TabWidget. These empty shadows, named in robolectric.properties, take its place so the real
// TabHost code runs.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * The TabSpec shadow is empty as well, so the real TabSpec code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
