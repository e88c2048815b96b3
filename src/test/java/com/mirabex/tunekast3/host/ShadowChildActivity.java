package com.mirabex.tunekast3.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric's getParent() answers only what setParent set, so an activity group's
 * child would see no parent. This falls back to the parent Android itself gave the activity.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
	}
}
