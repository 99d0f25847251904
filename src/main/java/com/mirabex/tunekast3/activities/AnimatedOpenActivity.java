/*
 * Base screen that slides its layout in from the right on open and out to the right on close, and
 * gives each screen its own helpers. onCreate builds a handler wrapper on the main looper, the
 * default shared preferences and a location helper. onDestroy marks the screen closed before
 * disposing the wrapper, so isClosed answers true from then on. Subclasses ask for the open or
 * close chain, which differ only in the direction of the slide.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * A screen whose layout slides in from the right when it opens and out to the right when it
 * closes.
 */
public class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {
	/**
	 * Both directions last 300 milliseconds.
	 */
	private static final int SLIDE_DURATION = 300;

	@Inject
	protected AudioUiController audioUiController;

	protected HandlerWrapper handlerWrapper;
	protected SharedPreferences preferences;
	protected LocationHelper locationProvider;

	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		locationProvider = new LocationHelper(this);
	}

	@Override
	protected void onDestroy() {
		// The flag is set before the wrapper is disposed, so isClosed is already true while
		// disposal runs.
		closed = true;
		handlerWrapper.dispose();
		super.onDestroy();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter endAdapter) {
		// The view starts one parent width to the right (1) and ends in its place (0).
		return getSlidingAnimationChain(view, 1f, 0f, endAdapter);
	}

	protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter endAdapter) {
		// The view starts in place (0) and ends one parent width to the right (1).
		return getSlidingAnimationChain(view, 0f, 1f, endAdapter);
	}

	private AnimationsChain getSlidingAnimationChain(View view, float fromX, float toX, AnimationEndAdapter endAdapter) {
		// X is measured in fractions of the parent's width; Y stays at 0, so the slide is
		// horizontal only.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		slide.setDuration(SLIDE_DURATION);
		// Keeps the view at its end position; without this a closed view would jump back into
		// place when the slide ends.
		slide.setFillAfter(true);
		return new AnimationsChain(view, slide, endAdapter);
	}
}
