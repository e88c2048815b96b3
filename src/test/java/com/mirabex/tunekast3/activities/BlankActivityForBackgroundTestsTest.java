/*
 * Robolectric tests of BlankActivityForBackgroundTests covering three cases: the default 30-second
 * labels when no extras are given; a given timeout that counts down in real time, finishes the
 * activity and shows its toast only once, even after destroy; and stopping on the stop broadcast.
 * Each test starts the activity through setup() with an intent whose extras pick the stop type.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest {

	private ActivityController<BlankActivityForBackgroundTests> start(Intent intent) {
		return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup();
	}

	/**
	 * Carries only the stop type; callers add the timeout extra themselves when the case needs
	 * one.
	 */
	private Intent intent(int type) {
		return new Intent(AppHost.app(), BlankActivityForBackgroundTests.class).putExtra(EXTRA_STOP_TYPE, type);
	}

	private static String text(BlankActivityForBackgroundTests a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits in real time, idling the main looper, until the activity finishes or ms pass. */
	private static void waitReal(BlankActivityForBackgroundTests a, long ms) throws InterruptedException {
		// With a null activity the loop can't end early, so it waits the full time to watch for
		// late timer ticks.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && (a == null || !a.isFinishing())) {
			Thread.sleep(20);
			// Idling runs the main looper's due tasks, so the activity's timer callbacks fire as
			// real time passes.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void defaultTimeoutLabels() {
		ActivityController<BlankActivityForBackgroundTests> c =
			start(new Intent(AppHost.app(), BlankActivityForBackgroundTests.class));
		assertEquals("Called for default timer (30)", text(c.get(), R.id.call_type_text));
		assertEquals("Activity will stop after : 30 sec", text(c.get(), R.id.additional_text_view));
		// Taken through destroy so the activity's countdown does not outlive this test.
		c.pause().stop().destroy();
	}

	@Test
	public void givenTimeoutCountsDownFinishesAndStops() throws InterruptedException {
		ActivityController<BlankActivityForBackgroundTests> c =
			start(intent(STOP_TYPE_BY_TIMEOUT).putExtra(EXTRA_STOP_TIMEOUT, 2000));
		BlankActivityForBackgroundTests a = c.get();
		assertEquals("Called for timer (2)", text(a, R.id.call_type_text));
		assertEquals("Activity will stop after : 2 sec", text(a, R.id.additional_text_view));
		long started = System.currentTimeMillis();
		waitReal(a, 5000);
		assertTrue(a.isFinishing());
		// The 2000 ms timeout must have mostly elapsed; the 100 ms slack covers the 20 ms polling
		// steps.
		assertTrue(System.currentTimeMillis() - started >= 1900);
		// The first tick showed 1 sec; the second finished.
		assertEquals("Activity will stop after : 1 sec", text(a, R.id.additional_text_view));
		assertEquals(1, ShadowToast.shownToastCount());
		// The countdown ended: before it is destroyed, no later tick shows the toast again.
		waitReal(null, 1500);
		assertEquals(1, ShadowToast.shownToastCount());

		// Once gone, its timer must not keep finishing it and showing the toast every second.
		c.pause().stop().destroy();
		waitReal(null, 1500);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void stopsByBroadcast() {
		BlankActivityForBackgroundTests a = start(intent(STOP_TYPE_BY_BROADCAST)).get();
		AppHost.idle(0);
		assertFalse(a.isFinishing());
		// setPackage keeps the stop broadcast inside the app's own package.
		AppHost.app().sendBroadcast(new Intent(BROADCAST_ACTION_STOP).setPackage(AppHost.app().getPackageName()));
		AppHost.idle(0);
		// Receiving the stop action alone is what made the activity finish.
		assertTrue(a.isFinishing());
	}
}
