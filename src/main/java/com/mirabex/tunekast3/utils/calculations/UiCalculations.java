package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sizes views for the screen. A layout is drawn for a screen R.dimen.car_mode_default_width wide;
 * each view's fixed width, height and margins are scaled by the screen width over that width,
 * which keeps their aspect ratios (the rule of CarActivity.setupSizes). The sizes a view had first
 * are kept, so setting a view up again never scales it twice.
 */
@Singleton
public class UiCalculations {

	private final Map<View, int[]> designSizes = new WeakHashMap<View, int[]>();

	public void setup(int id, ViewContainer viewContainer) {
		setup(id, viewContainer.getView(id));
	}

	public void setup(int id, Activity activity) {
		setup(id, activity.findViewById(id));
	}

	public synchronized void setup(int id, View view) {
		if (view == null || view.getLayoutParams() == null) {
			return;
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int[] design = designSizes.get(view);
		if (design == null) {
			design = new int[] {lp.width, lp.height, 0, 0, 0, 0};
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				design[2] = mlp.leftMargin;
				design[3] = mlp.topMargin;
				design[4] = mlp.rightMargin;
				design[5] = mlp.bottomMargin;
			}
			designSizes.put(view, design);
		}
		float k = view.getResources().getDisplayMetrics().widthPixels
			/ view.getResources().getDimension(R.dimen.car_mode_default_width);
		// MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
		lp.width = design[0] > 0 ? (int) (design[0] * k) : design[0];
		lp.height = design[1] > 0 ? (int) (design[1] * k) : design[1];
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).setMargins((int) (design[2] * k), (int) (design[3] * k),
				(int) (design[4] * k), (int) (design[5] * k));
		}
		view.setLayoutParams(lp);
	}
}
