package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Plays animations on one view one after another. The listener the caller set on the last
 * animation hears the end of the whole chain.
 */
public class AnimationsChain {

	private final View view;
	private final Animation[] animations;

	public AnimationsChain(View view, Animation... animations) {
		this.view = view;
		this.animations = animations;
		for (int i = 0; i < animations.length - 1; i++) {
			final Animation next = animations[i + 1];
			animations[i].setAnimationListener(new AnimationEndAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					AnimationsChain.this.view.startAnimation(next);
				}
			});
		}
	}

	public void startAnimation() {
		if (animations.length > 0) {
			view.startAnimation(animations[0]);
		}
	}
}
