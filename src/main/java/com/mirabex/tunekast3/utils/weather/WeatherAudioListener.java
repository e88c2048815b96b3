package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how a weather audio request ends. The stored state is what played before the weather
 * audio, to be resumed once it stops.
 */
public interface WeatherAudioListener {

	void setStoredAudioServiceState(Object audioServiceStoredState);

	void onFailReceiveWeather();

	void onFailReceiveLocation();

	void onAudioStopped();

	void onErrorFromService(String errorMessageText);
}
