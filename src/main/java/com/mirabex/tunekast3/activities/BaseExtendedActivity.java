package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivityGroup;

/**
 * The launcher. It sets the app's audio objects going and hosts its screens as child activities,
 * the newest one shown; car mode is the first.
 */
public class BaseExtendedActivity extends RoboActivityGroup {

	@Inject
	private AudioUiController audioUiController;

	private final List<String> childIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		audioUiController.configure(getApplicationContext(), null);
		audioUiController.initialize(this, 0);

		Intent carMode = new Intent(this, CarActivity.class);
		carMode.putExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
		pushActivity("CarActivity", carMode);
	}

	private void pushActivity(String id, Intent intent) {
		childIds.add(id);
		Window window = getLocalActivityManager().startActivity(id, intent);
		setContentView(window.getDecorView());
	}

	/**
	 * Destroys the newest child and shows the one before it; with none left, finishes.
	 */
	public void popActivity() {
		String id = childIds.remove(childIds.size() - 1);
		getLocalActivityManager().destroyActivity(id, true);
		if (childIds.isEmpty()) {
			finish();
		} else {
			String previous = childIds.get(childIds.size() - 1);
			setContentView(getLocalActivityManager().getActivity(previous).getWindow().getDecorView());
		}
	}

	@Override
	protected void onDestroy() {
		audioUiController.dispose();
		super.onDestroy();
	}
}
