/*
 * Car-mode screen with a large status label, an exit button scaled to the screen width and a
 * background that takes gestures: a horizontal drag changes volume, a single tap toggles radio
 * play and pause, and a double tap plays weather audio after location checks. onCreate sizes the
 * views, posts the opening animation and calls setupAudioStatusBar, which sets the label from the
 * controller's current UI state and then registers audioServiceReceiver so later audio broadcasts
 * keep it current. Closing runs a slide-out animation whose end asks the parent activity to pop
 * this one; onPause broadcasts a car-mode-closed action once the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	@InjectView(R.id.car_mode_background)
	private View backgroundImage;

	@InjectView(R.id.car_mode_exit)
	private View exitButton;

	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	@Inject
	private AudioServiceController controller;

	@Inject
	private TestingHelper testingHelper;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private UiCalculations uiCalculations;

	/**
	 * Set by the first closeActivity call so repeated exit taps start only one close animation and
	 * one popActivity.
	 */
	private boolean closePressed;

	private GestureDetector detector;

	/**
	 * Width that onScroll divides drag distance by to get a volume fraction; replaced on each
	 * setupSizes call.
	 */
	private float screenWidth;

	private RelativeLayout rootLayout;

	/**
	 * Maps audio controller broadcasts to one of three status strings; a reconnected stream
	 * instead shows a big toast and leaves the label as it is.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio".equals(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.ReconnectedStream".equalsIgnoreCase(intentAction)) {
				CustomToast.showBigToast(context, CarActivity.this.getString(R.string.stream_reconnected));
			}
		}
	};

	/**
	 * Must list every action audioServiceReceiver checks, since actions left out here never reach
	 * onReceive.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisodePercent");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.PlayEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.PauseEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.ResumeEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.StoppedEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_SHOWAudioUiController.ReconnectedStream");
		return intentFilter;
	}

	/**
	 * The text change is posted through handlerWrapper rather than set directly, so every caller,
	 * receiver or setup, updates the label in a later posted run.
	 */
	private void changeStatus(final int stringId) {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				playStatusLabel.setText(stringId);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.car_mode_activity);

		// The width in the ScreenWidth extra wins, otherwise the display width in pixels; either
		// is later replaced by the root layout's measured width when the open animation ends.
		int intentWidth = this.getIntent().getIntExtra("ScreenWidth",
			this.getResources().getDisplayMetrics().widthPixels);

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		detector = new GestureDetector(new CustomGestureDetector());

		// Each touch is fed to the gesture detector, and returning false leaves the event
		// unconsumed by this listener.
		backgroundImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				detector.onTouchEvent(event);

				return false;
			}
		});

		// animation
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				getShareOpenAnimationChain().startAnimation();
			}
		});

		// setupSizes(intentWidth) runs here, before the posted animation runnable, so the exit
		// button already has a size when the layout first appears.
		this.setupAudioStatusBar();

		this.setupSizes(intentWidth);

	}

	private void setupAudioStatusBar() {
		// Without the media service the label reads stopped; otherwise an empty UI state and the
		// buffering states read connecting, the play states read playing, and every other state
		// reads stopped.
		if (!controller.getRawIsMediaServiceAvalable()) {
			changeStatus(R.string.car_mode_status_stopped);
		} else {
			String controllerUiState = controller.getCurrentUiState();
			if (TextUtils.isEmpty(controllerUiState)) {
				this.changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio".equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisode"
					.equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisodePercent"
					.equals(controllerUiState)) {
				this.changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio"
				.equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.PlayEpisode"
					.equals(controllerUiState)) {
				this.changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio"
				.equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.ResumeEpisode"
					.equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.PauseEpisode"
					.equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.StoppedEpisode"
					.equals(controllerUiState)
				|| "com.mirabex.SAMPLE_SHOWAudioUiController.ReconnectedStream"
					.equals(controllerUiState)) {
				this.changeStatus(R.string.car_mode_status_stopped);
			} else {
				changeStatus(R.string.car_mode_status_stopped);
			}
		}

		// Registered only after the initial status is set, so from here on broadcasts drive the
		// label.
		audioServiceReceiver.registerReceiver(this, this.getIntentFilter());
	}

	/**
	 * Looks up the root layout once and caches it; onDestroy clears the cache.
	 */
	private RelativeLayout getLayout() {
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) this.findViewById(R.id.car_mode_root);
		}

		return rootLayout;
	}

	private AnimationsChain getShareOpenAnimationChain() {
		AnimationsChain animationsChain = getSlidingOpenAnimationChain(getLayout(),
			new AnimationEndAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {

					// The layout becomes visible once the opening slide ends, and the exit button
					// is resized from the layout's measured width.
					getLayout().setVisibility(View.VISIBLE);

					setupSizes(getLayout().getMeasuredWidth());
				}
			});

		return animationsChain;
	}

	/**
	 * Scales the exit button by the ratio of its default width to the default screen width,
	 * keeping its height-to-width ratio k. For example, with exit width 100, exit height 50 and
	 * default width 400, proportion is 0.25 and k is 0.5, so a 720-wide screen gives a 180 by 90
	 * button; the int casts drop any fraction. The three background areas are then laid out by
	 * uiCalculations.
	 */
	private void setupSizes(float width) {
		float defaultScreenWidth = this.getResources().getDimension(R.dimen.car_mode_default_width);
		screenWidth = width;

		float exitButtonWidth = this.getResources().getDimension(R.dimen.car_mode_exit_width);
		float exitButtonHeight = this.getResources().getDimension(R.dimen.car_mode_exit_height);
		float k = (exitButtonHeight / exitButtonWidth);

		float proportion = exitButtonWidth / defaultScreenWidth;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
		exitButtonWidth = proportion * width;
		exitButtonHeight = exitButtonWidth * k;
		lp.width = (int) exitButtonWidth;
		lp.height = (int) exitButtonHeight;

		exitButton.setLayoutParams(lp);

		this.uiCalculations.setup(R.id.car_mode_background_play, this);
		this.uiCalculations.setup(R.id.car_mode_background_volume, this);
		this.uiCalculations.setup(R.id.car_mode_background_weather, this);

	}

	@Override
	protected void onPause() {
		// The car-mode-closed broadcast, carrying CarMode as its type extra, goes out only when
		// the activity is finishing, not on an ordinary pause.
		if (this.isFinishing()) {
			Intent intent = new Intent();
			intent.setAction("com.mirabex.SAMPLE_SHOW.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			this.getApplicationContext().sendBroadcast(intent);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private AnimationsChain getShareCloseAnimationChain() {
		AnimationsChain animationsChain = getSlidingCloseAnimationChain(getLayout(),
			new AnimationEndAdapter() {
				@Override
				public void onAnimationStart(Animation animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The end of the close animation requires the parent to be a
					// BaseExtendedActivity and lets it pop this activity rather than calling
					// finish here.
					BaseExtendedActivity activity = (BaseExtendedActivity) getParent();
					activity.popActivity();
				}
			});

		return animationsChain;
	}

	@Override
	public void closeActivity() {
		if (!closePressed) {
			closePressed = true;
			getShareCloseAnimationChain().startAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		rootLayout = null;
		audioServiceReceiver.unregisterReceiver(CarActivity.this);
		super.onDestroy();
	}

	private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements
		GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is the previous X minus the current X, so a rightward drag is negative and
			// ch positive, raising the volume. For example, on a 1000 px screen a 50 px rightward
			// step gives ch 0.05; with a max volume of 15 that adds (int) 0.75, which is 0, so
			// small steps leave the volume unchanged while one larger step moves it.
			float ch = -(distanceX / screenWidth);

			int newVolume = controller.getVolume()
				+ (int) (controller.getMaxVolume() * ch);

			LogFactory.get().i(
				CarActivity.class,
				"Volume changed, on: " + ch + ", now:" + newVolume);

			controller.setVolume(newVolume);

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Toggles only the radio, based on the controller's current radio state.
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			} else {
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Weather audio starts only when the gps_enabled preference is true (false by
			// default), a location provider is enabled, a latest location pair exists and weather
			// audio isn't already playing; each failed check but the last shows its own message
			// box, and a double tap while weather plays does nothing.
			boolean isGPSEnabled = preferences.getBoolean("gps_enabled", false);
			if (isGPSEnabled) {

				if (locationProvider.isAnyLocationProviderEnabled()) {
					LocationPair pair = locationProvider.getLastestLocationPair();
					if (pair != null) {

						// The weather path uses the controller from audioUiController rather than
						// the injected controller field.
						final AudioServiceController audioController = audioUiController
							.getController();

						boolean isWeatherAudioPlaying = audioController.isWeatherAudioPlay();
						if (!isWeatherAudioPlaying) {

							WeatherAudioListener listener = new WeatherAudioListener() {

								// Holds the audio state handed over through
								// setStoredAudioServiceState so onAudioStopped can pass it back to
								// restoreCurrent.
								private Object audioServiceStoreData;

								@Override
								public void setStoredAudioServiceState(Object audioServiceStoredState) {
									audioServiceStoreData = audioServiceStoredState;
								}

								@Override
								public void onFailReceiveWeather() {
									DialogUtils.showMessageBox(
										CarActivity.this,
										CarActivity.this.getString(R.string.weather_service_unavalable));
								}

								@Override
								public void onFailReceiveLocation() {
									DialogUtils.showMessageBox(
										CarActivity.this,
										CarActivity.this.getString(R.string.gps_get_location_problems));
								}

								@Override
								public void onAudioStopped() {
									audioController.restoreCurrent(this.audioServiceStoreData);
								}

								@Override
								public void onErrorFromService(String errorMessageText) {
									DialogUtils.showMessageBox(
										CarActivity.this,
										CarActivity.this.getString(R.string.weather_incorrect_location));
								}
							};
							audioController.startWeatherAudio(listener);
						}
					} else {
						DialogUtils.showMessageBox(
							CarActivity.this,
							CarActivity.this.getString(R.string.gps_get_location_problems));
					}
				} else {
					DialogUtils.showMessageBox(
						CarActivity.this,
						CarActivity.this.getString(R.string.gps_disabled_all_providers));
				}
			} else {
				DialogUtils.showMessageBox(CarActivity.this,
					CarActivity.this.getString(R.string.gps_disallowed));
			}

			return false;
		}
	}

	/**
	 * Asks whether to use the current location and stores the answer in gps_enabled: the positive
	 * button, labelled don't allow, and cancelling both store false and run onDialogNo, while the
	 * negative button, labelled OK, stores true and runs onDialogYes. Either runnable may be null.
	 */
	public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.use_your_current_location_message)
			.setPositiveButton(R.string.use_your_current_location_dont_allow_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						CarActivity.this.preferences.edit().putBoolean("gps_enabled", false)
							.commit();
						if (onDialogNo != null) {
							onDialogNo.run();
						}
					}
				})
			.setNegativeButton(R.string.use_your_current_location_ok_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CarActivity.this.preferences.edit().putBoolean("gps_enabled", true)
							.commit();
						if (onDialogYes != null) {
							onDialogYes.run();
						}
					}
				})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CarActivity.this.preferences.edit().putBoolean("gps_enabled", false).commit();
					if (onDialogNo != null) {
						onDialogNo.run();
					}
				}
			});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Not cancelable by back or an outside touch; the positive button tries to open location
	 * settings and shows an error box when launchGPSOptions returns false, while the negative
	 * button cancels the dialog, which reaches the cancel listener and dismisses it.
	 */
	public void showGPSSettingsDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage(R.string.gps_disabled_all_providers)
			.setCancelable(false)
			.setPositiveButton(R.string.gps_open_settings_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (!locationProvider.launchGPSOptions()) {
							DialogUtils.showMessageBox(CarActivity.this,
								CarActivity.this.getString(R.string.gps_fail_to_open_settings));
						}
					}
				})
			.setNegativeButton(R.string.cancel_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
