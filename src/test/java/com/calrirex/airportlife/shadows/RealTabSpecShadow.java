package com.calrirex.airportlife.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run, beside {@link RealTabHostShadow}. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
