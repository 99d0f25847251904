package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Runs an animation on a view, then hands over to the listener at its end.
 */
public class AnimationsChain {
	private final View view;
	private final Animation animation;

	public AnimationsChain(View view, Animation animation, Animation.AnimationListener endListener) {
		this.view = view;
		this.animation = animation;
		animation.setAnimationListener(endListener);
	}

	public void startAnimation() {
		view.startAnimation(animation);
	}
}
