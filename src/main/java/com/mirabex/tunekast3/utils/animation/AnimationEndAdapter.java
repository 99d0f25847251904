package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An animation listener whose methods do nothing, so subclasses override only what they need.
 */
public class AnimationEndAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
