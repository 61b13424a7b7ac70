package com.calrirex.airportlife.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run: Robolectric's own shadow starts no tab content and adds no
 * indicator views.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
