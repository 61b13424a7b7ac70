package com.calrirex.airportlife.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * An ActivityGroup inside another (each tab's ActivityStack in MainActivity) gets its parent the
 * same way; reach its shadow with Shadow.extract, as a ShadowActivity.
 */
@Implements(ActivityGroup.class)
public class ParentActivityGroupShadow extends ParentActivityShadow {
}
