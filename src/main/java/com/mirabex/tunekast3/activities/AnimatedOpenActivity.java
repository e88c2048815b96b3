/*
 * Gives subclass screens shared helpers built in onCreate: a handler wrapper on a new Handler, the
 * default preferences and a location provider. It marks itself closed in onDestroy before the
 * wrapper is disposed. Subclasses get horizontal slide animations wrapped in an AnimationsChain:
 * opening moves the view in from one parent width to the right, and closing does the reverse.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.AppLocationProvider;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {

	/**
	 * Length of each slide in milliseconds.
	 */
	private static final int SLIDE_DURATION = 400;

	protected HandlerWrapper handlerWrapper;

	protected SharedPreferences preferences;

	protected AppLocationProvider locationProvider;

	@Inject
	protected AudioUiController audioUiController;

	private boolean closed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The new Handler binds to the thread running onCreate, the main thread for an activity.
		handlerWrapper = new HandlerWrapper(this, new Handler(), this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		locationProvider = new AppLocationProvider(this);
	}

	@Override
	protected void onDestroy() {
		// The flag is set before the wrapper is disposed, so anything checking isClosed during
		// teardown already sees the screen as closed.
		closed = true;
		handlerWrapper.dispoce();
		super.onDestroy();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	protected AnimationsChain getSlidingOpenAnimationChain(View view, Animation.AnimationListener listener) {
		return getSlidingAnimationChain(view, 1.0f, 0.0f, listener);
	}

	protected AnimationsChain getSlidingCloseAnimationChain(View view, Animation.AnimationListener listener) {
		return getSlidingAnimationChain(view, 0.0f, 1.0f, listener);
	}

	private AnimationsChain getSlidingAnimationChain(View view, float fromX, float toX,
		Animation.AnimationListener listener) {
		// X values are fractions of the parent's width: 1.0 puts the view one full parent width to
		// the right and 0.0 at its own place. Y stays at 0 throughout.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
			Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(SLIDE_DURATION);
		// The view is kept at its end position after the slide, so a closed view stays off screen
		// instead of snapping back.
		slide.setFillAfter(true);
		slide.setAnimationListener(listener);
		return new AnimationsChain(view, slide);
	}
}
