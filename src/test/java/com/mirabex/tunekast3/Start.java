package com.mirabex.tunekast3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches BaseExtendedActivity under Robolectric, the host, after binding the app's
 * media service as Android would, and prints what the screen shows. Run by the README's start
 * command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		AppHost.bindMediaService();
		BaseExtendedActivity launcher = AppHost.start().get();
		AppHost.idle(1000);
		System.out.println("Screen of " + AppHost.carActivity(launcher).getClass().getSimpleName() + ":");
		print(launcher.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!name.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + text + " "
				+ view.getWidth() + "x" + view.getHeight());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
