/*
 * Test screen that closes itself, either after a countdown or when a stop broadcast arrives,
 * depending on the int stop-type extra in the launching intent. onCreate reads that extra and
 * either starts a one-second Timer through createStopTimer or registers stopReceiver; onDestroy
 * cancels any timer and unregisters the receiver.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * That is blank activity for tests behaiver of App when activity in background
 * 
 * 
 */
public class BlankActivityForBackgroundTests extends Activity {

	public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
	public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";

	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
	public static final int STOP_TYPE_BY_TIMEOUT = 1;
	public static final int STOP_TYPE_BY_BROADCAST = 2;

	public static final String BROADCAST_ACTION_STOP = "com.mirabex.SAMPLE_SHOW.BROADCAST_ACTION_STOP";

	public static final int DEFAULT_STOP_TIMEOUT = 30000;

	private TextView titleTextView;
	private TextView callTypeTextView;

	private Timer timer;

	private TextView additionalTextView;

	/**
	 * Milliseconds left in the countdown; lowered by 1000 on each tick on the Timer thread and
	 * read on the UI thread to build the label.
	 */
	private long timeout;

	private TunekastReceiver stopReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BlankActivityForBackgroundTests.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		cancelTimer();
		stopReceiver.unregisterReceiver(this);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_for_background_tests);

		titleTextView = (TextView) this.findViewById(R.id.title_text);
		callTypeTextView = (TextView) this.findViewById(R.id.call_type_text);
		additionalTextView = (TextView) this.findViewById(R.id.additional_text_view);

		// Any value other than 1 or 2 falls into the default branch, so an unknown stop type
		// behaves like the 30-second default.
		int action = this.getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
		switch (action) {
			case STOP_TYPE_BY_DEFAULT_TIMEOUT:
			default:
				callTypeTextView.setText("Called for default timer ("
					+ DEFAULT_STOP_TIMEOUT / 1000 + ")");
				additionalTextView.setText("Activity will stop after : "
					+ DEFAULT_STOP_TIMEOUT / 1000 + " sec");
				this.createStopTimer(DEFAULT_STOP_TIMEOUT);
				break;

			case STOP_TYPE_BY_TIMEOUT:
				// Without the extra the timeout is -1, so the label shows 0 sec and the first tick
				// gives -1001, which is at most 500 and finishes the activity after about one
				// second.
				int timout = this.getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);

				callTypeTextView.setText("Called for timer (" + timout / 1000 + ")");
				additionalTextView.setText("Activity will stop after : "
					+ timout / 1000 + " sec");
				this.createStopTimer(timout);
				break;

			case STOP_TYPE_BY_BROADCAST:
				stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
				break;
		}
	}

	private void cancelTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Replaces any running timer, then ticks every 1000 ms after a first 1000 ms delay. With 30000
	 * the ticks leave 29000, 28000 and so on, and the thirtieth leaves 0, so the activity finishes
	 * about 30 seconds in. With 1400 the first tick leaves 400 and stops at once instead of
	 * showing a 0 sec label.
	 */
	private void createStopTimer(long timeBeforeStop) {
		this.cancelTimer();
		this.timeout = timeBeforeStop;
		this.timer = new Timer("BlankActivityForBackgroundTimer");
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				BlankActivityForBackgroundTests.this.timeout = BlankActivityForBackgroundTests.this.timeout - 1000;
				if (BlankActivityForBackgroundTests.this.timeout <= 500) {
					// The countdown ends here, so no later tick shows the toast or finishes again.
					cancel();
					// TimerTask runs on the Timer's own thread, so the toast and finish are posted
					// to the UI thread.
					BlankActivityForBackgroundTests.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CustomToast.showToast(BlankActivityForBackgroundTests.this.getApplicationContext(),
								"Stop blank activity -> go foraground");
							BlankActivityForBackgroundTests.this.finish();
						}
					});
				} else {
					BlankActivityForBackgroundTests.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							additionalTextView.setText("Activity will stop after : "
								+ BlankActivityForBackgroundTests.this.timeout / 1000 + " sec");
						}
					});
				}
			}
		}, 1000, 1000);
	}
}
