package com.mirabex.tunekast3.utils.weather;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The weather service's audio for one location: a lead, the forecast and an optional pre-roll,
 * played in that order. It remembers which parts were started and which failed to play.
 */
public class WeatherAudio {

	private final String leadUrl;
	private final String forecastUrl;
	private final String preRollUrl;
	private boolean leadAudioStarted;
	private boolean forecastAudioStarted;
	private boolean preRollAudioStarted;
	private boolean leadAudioPlayError;
	private boolean forecastAudioPlayError;

	/**
	 * @param json the service's answer: "lead", "forecast" and, optionally, "preRoll" URLs.
	 */
	public WeatherAudio(JSONObject json) {
		leadUrl = json.optString("lead");
		forecastUrl = json.optString("forecast");
		preRollUrl = json.optString("preRoll");
	}

	/**
	 * Marks the next part as started.
	 *
	 * @return its URL, or null when every part has been started.
	 */
	public String startNextPart() {
		if (!leadAudioStarted) {
			leadAudioStarted = true;
			return leadUrl;
		}
		if (!forecastAudioStarted) {
			forecastAudioStarted = true;
			return forecastUrl;
		}
		if (!preRollAudioStarted && !TextUtils.isEmpty(preRollUrl)) {
			preRollAudioStarted = true;
			return preRollUrl;
		}
		return null;
	}

	public boolean isLeadAudioStarted() {
		return leadAudioStarted;
	}

	public boolean isForecastAudioStarted() {
		return forecastAudioStarted;
	}

	public boolean isPreRollAudioStarted() {
		return preRollAudioStarted;
	}

	public boolean isLeadAudioPlayError() {
		return leadAudioPlayError;
	}

	public void setLeadAudioPlayError(boolean leadAudioPlayError) {
		this.leadAudioPlayError = leadAudioPlayError;
	}

	public boolean isForecastAudioPlayError() {
		return forecastAudioPlayError;
	}

	public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
		this.forecastAudioPlayError = forecastAudioPlayError;
	}
}
