/*
 * Overrides getParent for every shadowed Activity. A non-null parent from Robolectric's
 * ShadowActivity is returned as is. Otherwise the real object's private mParent field is read by
 * reflection, so a parent set on the real Activity still comes back. The result is null only when
 * both are null.
 */
package com.calrirex.airportlife.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Gives activities started by a LocalActivityManager their ActivityGroup back as parent. */
@Implements(Activity.class)
public class ParentActivityShadow extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	public Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
